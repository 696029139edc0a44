// Stand-in for WCDB 2 (not served by any registry): binds values into an SQLiteStatement for writes
// and reads columns from a Cursor row for selects.
package com.tencent.wcdb.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.tencent.wcdb.winq.ColumnType;

public class PreparedStatement {
    private final SQLiteStatement statement;
    private final Cursor cursor;

    /** Write mode: bind indexes are 1-based, as in SQLite. */
    PreparedStatement(SQLiteStatement statement) {
        this.statement = statement;
        this.cursor = null;
    }

    /** Read mode: column indexes are 0-based positions in the selected field list. */
    PreparedStatement(Cursor cursor) {
        this.statement = null;
        this.cursor = cursor;
    }

    public void bindInteger(long value, int index) {
        writable().bindLong(index, value);
    }

    public void bindText(String value, int index) {
        writable().bindString(index, value);
    }

    public void bindNull(int index) {
        writable().bindNull(index);
    }

    public int getInt(int index) {
        return readable().getInt(index);
    }

    public String getText(int index) {
        return readable().getString(index);
    }

    public ColumnType getColumnType(int index) {
        switch (readable().getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return ColumnType.Integer;
            case Cursor.FIELD_TYPE_FLOAT:
                return ColumnType.Float;
            case Cursor.FIELD_TYPE_STRING:
                return ColumnType.Text;
            case Cursor.FIELD_TYPE_BLOB:
                return ColumnType.BLOB;
            default:
                return ColumnType.Null;
        }
    }

    private SQLiteStatement writable() {
        if (statement == null) {
            throw new IllegalStateException("statement is a select result; it cannot bind values");
        }
        return statement;
    }

    private Cursor readable() {
        if (cursor == null) {
            throw new IllegalStateException("statement is a write; it has no result row");
        }
        return cursor;
    }
}
