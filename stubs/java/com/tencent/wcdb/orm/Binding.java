// Stand-in for WCDB 2 (not served by any registry): the column definitions of one table binding.
package com.tencent.wcdb.orm;

import com.tencent.wcdb.winq.ColumnDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Binding {
    private final List<ColumnDef> columnDefs = new ArrayList<ColumnDef>();

    public Binding addColumnDef(ColumnDef def) {
        columnDefs.add(def);
        return this;
    }

    /**
     * Nothing to do here: every table this stand-in creates gets AUTOINCREMENT from its column
     * constraint, and it never alters a table that already exists.
     */
    public Binding enableAutoIncrementForExistingTable() {
        return this;
    }

    public List<ColumnDef> getColumnDefs() {
        return Collections.unmodifiableList(columnDefs);
    }
}
