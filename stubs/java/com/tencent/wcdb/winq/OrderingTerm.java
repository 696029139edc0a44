// Stand-in for WCDB 2 (not served by any registry): one ORDER BY term of a select.
package com.tencent.wcdb.winq;

import com.tencent.wcdb.orm.Field;

public class OrderingTerm {
    private final Field<?> field;
    private final boolean ascending;

    public OrderingTerm(Field<?> field, boolean ascending) {
        this.field = field;
        this.ascending = ascending;
    }

    /** SQL text, e.g. "\"id\" DESC". */
    public String getDescription() {
        return field.getDescription() + (ascending ? " ASC" : " DESC");
    }
}
