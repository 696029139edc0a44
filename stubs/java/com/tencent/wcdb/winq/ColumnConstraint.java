// Stand-in for WCDB 2 (not served by any registry): column constraint rendered into CREATE TABLE.
package com.tencent.wcdb.winq;

public class ColumnConstraint {
    private boolean primaryKey;
    private boolean autoIncrement;

    public ColumnConstraint primaryKey() {
        primaryKey = true;
        return this;
    }

    public ColumnConstraint autoIncrement() {
        autoIncrement = true;
        return this;
    }

    /** SQL text of this constraint, e.g. "PRIMARY KEY AUTOINCREMENT". */
    public String getDescription() {
        StringBuilder sb = new StringBuilder();
        if (primaryKey) {
            sb.append("PRIMARY KEY");
        }
        if (autoIncrement) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append("AUTOINCREMENT");
        }
        return sb.toString();
    }
}
