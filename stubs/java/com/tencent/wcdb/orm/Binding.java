// Stand-in for WCDB 2 (not served by any registry): the column definitions of one table binding.
package com.tencent.wcdb.orm;

import com.tencent.wcdb.winq.ColumnDef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Binding {
    private final List<ColumnDef> columnDefs = new ArrayList<ColumnDef>();
    private boolean autoIncrementForExistingTable;

    public Binding addColumnDef(ColumnDef def) {
        columnDefs.add(def);
        return this;
    }

    /**
     * Records the request only. This stand-in never alters a table that already exists; a table
     * created by it gets AUTOINCREMENT from its column constraint.
     */
    public Binding enableAutoIncrementForExistingTable() {
        autoIncrementForExistingTable = true;
        return this;
    }

    public boolean isAutoIncrementForExistingTableEnabled() {
        return autoIncrementForExistingTable;
    }

    public List<ColumnDef> getColumnDefs() {
        return Collections.unmodifiableList(columnDefs);
    }
}
