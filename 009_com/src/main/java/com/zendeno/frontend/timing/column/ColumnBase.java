/*
 * Base for timing table columns that holds the TimingModel their values are read from.
 */
package com.zendeno.frontend.timing.column;

import com.zendeno.frontend.result.table.Column;
import com.zendeno.frontend.timing.TimingModel;
import com.zendeno.frontend.timing.TimingRow;

public abstract class ColumnBase extends Column<TimingRow> {
    private TimingModel table;

    protected ColumnBase(String name, TimingModel aTable) {
        super(name);

        table = aTable;
        // table is set before init(), so any hook that init calls can use getTable().
        init();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    protected TimingModel getTable() {
        return table;
    }
}
