// Stand-in for WCDB 2 (not served by any registry): maps objects of one class to table rows.
package com.tencent.wcdb.orm;

import com.tencent.wcdb.core.PreparedStatement;

public interface TableBinding<T> {
    Class<T> bindingType();

    Field<T>[] allBindingFields();

    Binding baseBinding();

    <R extends T> R extractObject(Field<T>[] fields, PreparedStatement stat, Class<R> type) throws ReflectiveOperationException;

    void bindField(T obj, Field<T> field, int index, PreparedStatement stat);

    boolean isAutoIncrement(T obj);

    void setLastInsertRowId(T obj, long lastInsertRowId);
}
