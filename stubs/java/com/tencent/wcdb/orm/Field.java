// Stand-in for WCDB 2 (not served by any registry): a mapped column that knows its table binding.
package com.tencent.wcdb.orm;

import com.tencent.wcdb.winq.Expression;

public class Field<T> {
    private final String name;
    private final TableBinding<T> binding;
    private final int fieldId;
    private final boolean autoIncrement;
    private final boolean primaryKey;

    public Field(String name, TableBinding<T> binding, int fieldId, boolean isAutoIncrement, boolean isPrimaryKey) {
        this.name = name;
        this.binding = binding;
        this.fieldId = fieldId;
        this.autoIncrement = isAutoIncrement;
        this.primaryKey = isPrimaryKey;
    }

    public String getName() {
        return name;
    }

    public int getFieldId() {
        return fieldId;
    }

    public TableBinding<T> getTableBinding() {
        return binding;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /** The column name quoted as an SQL identifier. */
    public String getDescription() {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** "name = ?" with value as the bound argument. */
    public Expression eq(long value) {
        return new Expression(getDescription() + " = ?", Long.valueOf(value));
    }
}
