package com.zendeno.frontend.k.j.columns;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.d.b.grid.ColumnBase;
import com.zendeno.frontend.threaddump.ThreadMonitorView;

/**
 * Shared base for the thread table columns; columns are never sortable by clicking.
 */
public abstract class ThreadColumn extends ColumnBase<ThreadRecord> {
    private ThreadMonitorView table;

    protected ThreadColumn(String name, ThreadMonitorView table) {
        super(name);
        this.table = table;
        // initialize() runs after the table is stored, so overrides called from it can use getTable().
        initialize();
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    protected ThreadMonitorView getTable() {
        return table;
    }
}
