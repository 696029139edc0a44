// Stand-in for WCDB 2 (not served by any registry): chained SELECT built by Database.prepareSelect().
package com.tencent.wcdb.core;

import com.tencent.wcdb.orm.Field;
import com.tencent.wcdb.winq.OrderingTerm;

import java.util.List;

public class Select<T> {
    private final Database database;
    private final Field<T>[] fields;
    private String tableName;
    private OrderingTerm orderingTerm;

    Select(Database database, Field<T>[] fields) {
        this.database = database;
        this.fields = fields;
    }

    /** Chooses the columns, in this order; the rows are read back into objects of their binding. */
    public <R> Select<R> select(Field<R>[] fields) {
        return new Select<R>(database, fields);
    }

    public Select<T> from(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public Select<T> orderBy(OrderingTerm orderingTerm) {
        this.orderingTerm = orderingTerm;
        return this;
    }

    public List<T> allObjects() {
        if (fields == null) {
            throw new IllegalStateException("select(fields) was not called");
        }
        if (tableName == null) {
            throw new IllegalStateException("from(tableName) was not called");
        }
        return database.queryObjects(fields, tableName, null, orderingTerm, -1);
    }
}
