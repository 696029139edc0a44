// Stand-in for WCDB 2 (not served by any registry): a WHERE condition as SQL text with bound arguments.
package com.tencent.wcdb.winq;

public class Expression {
    private final String sql;
    private final Object[] bindArgs;

    /** sql holds only column names and "?" placeholders; the values go in bindArgs, in order. */
    public Expression(String sql, Object... bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs == null ? new Object[0] : bindArgs.clone();
    }

    public String getDescription() {
        return sql;
    }

    public Object[] getBindArgs() {
        return bindArgs.clone();
    }
}
