/*
 * An abstract ClassStatsView over a BaseTablePanel host that fixes three overridden values: every
 * value counts as zero, and the other two overrides return the constants 400 and 200 whatever the
 * state.
 */
package com.zendeno.frontend.heapwalker.views;

import com.zendeno.core.model.InstanceStats;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.table.bar.ClassStatsView;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;

public abstract class NestedTableModel extends ClassStatsView {

    public NestedTableModel(BaseTablePanel<FrontendContext, InstanceStats, ?> host) {
        super(host);
    }

    @Override
    public long getCountOf(Object value) {
        return 0;
    }

    @Override
    public int getCutoffTotalRowLabel() {
        return 400;
    }

    @Override
    public int hasTotalLine() {
        return 200;
    }

}
