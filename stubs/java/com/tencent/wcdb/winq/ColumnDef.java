// Stand-in for WCDB 2 (not served by any registry): one column definition of a CREATE TABLE.
package com.tencent.wcdb.winq;

import com.tencent.wcdb.orm.Field;

import java.util.ArrayList;
import java.util.List;

public class ColumnDef {
    private final Field<?> column;
    private final ColumnType type;
    private final List<ColumnConstraint> constraints = new ArrayList<ColumnConstraint>();

    public ColumnDef(Field<?> column, ColumnType type) {
        this.column = column;
        this.type = type;
    }

    public ColumnDef constraint(ColumnConstraint constraint) {
        constraints.add(constraint);
        return this;
    }

    /** SQL text of this column, e.g. "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT". */
    public String getDescription() {
        StringBuilder sb = new StringBuilder(column.getDescription());
        if (type != null && type.getSqlName().length() > 0) {
            sb.append(' ').append(type.getSqlName());
        }
        for (ColumnConstraint constraint : constraints) {
            String text = constraint.getDescription();
            if (text.length() > 0) {
                sb.append(' ').append(text);
            }
        }
        return sb.toString();
    }
}
