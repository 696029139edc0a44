// Stand-in for WCDB 2 (not served by any registry): stores through Android's SQLite.
package com.tencent.wcdb.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import com.tencent.wcdb.orm.Field;
import com.tencent.wcdb.orm.TableBinding;
import com.tencent.wcdb.winq.ColumnDef;
import com.tencent.wcdb.winq.Expression;
import com.tencent.wcdb.winq.OrderingTerm;

import java.util.ArrayList;
import java.util.List;

/**
 * Values always travel as bound arguments; only table and column names are written into the SQL
 * text, quoted as identifiers. Safe to use from several threads (SQLiteDatabase serialises access).
 */
public class Database {
    private final SQLiteDatabase db;

    public Database(String path) {
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public <T> void createTable(String tableName, TableBinding<T> binding) {
        List<ColumnDef> defs = binding.baseBinding().getColumnDefs();
        if (defs.isEmpty()) {
            throw new IllegalArgumentException("binding has no column definitions");
        }
        // An existing table is left exactly as it is in this stub, even when the binding defines
        // columns the table lacks; WCDB's own createTable also adds any missing binding columns to
        // a table that already exists.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(quote(tableName)).append('(');
        for (int i = 0; i < defs.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(defs.get(i).getDescription());
        }
        sql.append(')');
        db.execSQL(sql.toString());
    }

    /**
     * When the binding says the object wants a generated id, the autoincrement fields are left out
     * and the new row id is handed back through setLastInsertRowId.
     */
    public <T> void insertObject(T object, Field<T>[] fields, String tableName) {
        TableBinding<T> binding = bindingOf(fields);
        boolean autoIncrement = binding.isAutoIncrement(object);
        List<Field<T>> columns = new ArrayList<Field<T>>();
        for (Field<T> field : fields) {
            if (!(autoIncrement && field.isAutoIncrement())) {
                columns.add(field);
            }
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(tableName));
        if (columns.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder values = new StringBuilder();
            sql.append('(');
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    sql.append(", ");
                    values.append(", ");
                }
                sql.append(columns.get(i).getDescription());
                values.append('?');
            }
            sql.append(") VALUES(").append(values).append(')');
        }
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            PreparedStatement stat = new PreparedStatement(statement);
            for (int i = 0; i < columns.size(); i++) {
                binding.bindField(object, columns.get(i), i + 1, stat);
            }
            long rowId = statement.executeInsert();
            if (autoIncrement) {
                binding.setLastInsertRowId(object, rowId);
            }
        } finally {
            statement.close();
        }
    }

    public <T> List<T> getAllObjects(Field<T>[] fields, String tableName) {
        return queryObjects(fields, tableName, null, null, -1);
    }

    public <T> List<T> getAllObjects(Field<T>[] fields, String tableName, Expression condition) {
        return queryObjects(fields, tableName, condition, null, -1);
    }

    /** Returns null when no row matches. */
    public <T> T getFirstObject(Field<T>[] fields, String tableName, Expression condition) {
        List<T> objects = queryObjects(fields, tableName, condition, null, 1);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public <T> void updateObject(T object, Field<T>[] fields, String tableName, Expression condition) {
        TableBinding<T> binding = bindingOf(fields);
        StringBuilder sql = new StringBuilder("UPDATE ").append(quote(tableName)).append(" SET ");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(fields[i].getDescription()).append(" = ?");
        }
        appendWhere(sql, condition);
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            PreparedStatement stat = new PreparedStatement(statement);
            for (int i = 0; i < fields.length; i++) {
                binding.bindField(object, fields[i], i + 1, stat);
            }
            bindArgs(statement, fields.length + 1, condition);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public void deleteObjects(String tableName, Expression condition) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(tableName));
        appendWhere(sql, condition);
        SQLiteStatement statement = db.compileStatement(sql.toString());
        try {
            bindArgs(statement, 1, condition);
            statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    public void deleteObjects(String tableName) {
        deleteObjects(tableName, null);
    }

    public <T> Select<T> prepareSelect() {
        return new Select<T>(this, null);
    }

    /** limit < 0 means no limit. */
    <T> List<T> queryObjects(Field<T>[] fields, String tableName, final Expression condition,
                             OrderingTerm orderingTerm, int limit) {
        TableBinding<T> binding = bindingOf(fields);
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(fields[i].getDescription());
        }
        sql.append(" FROM ").append(quote(tableName));
        appendWhere(sql, condition);
        if (orderingTerm != null) {
            sql.append(" ORDER BY ").append(orderingTerm.getDescription());
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit);
        }
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver,
                                    String editTable, SQLiteQuery query) {
                bindArgs(query, 1, condition);
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql.toString(), null, null);
        List<T> objects = new ArrayList<T>();
        try {
            PreparedStatement stat = new PreparedStatement(cursor);
            Class<T> type = binding.bindingType();
            while (cursor.moveToNext()) {
                objects.add(binding.extractObject(fields, stat, type));
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot create " + binding.bindingType().getName(), e);
        } finally {
            cursor.close();
        }
        return objects;
    }

    private static <T> TableBinding<T> bindingOf(Field<T>[] fields) {
        if (fields == null || fields.length == 0) {
            throw new IllegalArgumentException("no fields given");
        }
        return fields[0].getTableBinding();
    }

    private static void appendWhere(StringBuilder sql, Expression condition) {
        if (condition != null) {
            sql.append(" WHERE ").append(condition.getDescription());
        }
    }

    private static void bindArgs(SQLiteProgram program, int firstIndex, Expression condition) {
        if (condition == null) {
            return;
        }
        Object[] args = condition.getBindArgs();
        for (int i = 0; i < args.length; i++) {
            int index = firstIndex + i;
            Object arg = args[i];
            if (arg == null) {
                program.bindNull(index);
            } else if (arg instanceof Long) {
                program.bindLong(index, (Long) arg);
            } else {
                program.bindString(index, arg.toString());
            }
        }
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
