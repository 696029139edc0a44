// Stand-in for WCDB 2 (not served by any registry): SQLite storage classes used for column definitions and reads.
package com.tencent.wcdb.winq;

public enum ColumnType {
    Null(""),
    Integer("INTEGER"),
    Float("REAL"),
    Text("TEXT"),
    BLOB("BLOB");

    private final String sqlName;

    ColumnType(String sqlName) {
        this.sqlName = sqlName;
    }

    /** The type name written into CREATE TABLE; empty for Null (no declared type). */
    public String getSqlName() {
        return sqlName;
    }
}
