/*
 * Column that shows each row's percentage from the timing model. It renders through a ColumnState
 * with the value and difference parts switched off.
 */
package com.zendeno.frontend.timing.column;

import com.welneria.framework.gui.renderer.CellRenderer;
import com.zendeno.frontend.view.data.table.ColumnValue;
import com.zendeno.frontend.timing.ColumnState;
import com.zendeno.frontend.timing.TimingModel;
import com.zendeno.frontend.timing.TimingRow;

public class PercentageColumn extends NumericColumnBase {
    public PercentageColumn(String name, TimingModel aTable) {
        super(name, aTable);
    }

    @Override
    protected ColumnValue computeValue(TimingRow row) {
        return getTable().getRowPercentage(row);
    }

    @Override
    protected ColumnState createColumnState() {
        ColumnState state = super.createColumnState();
        // Both parts are turned off once, when the renderer is created; later value updates do not
        // change them.
        state.setValueVisible(false);
        state.setDifferenceVisible(false);

        return state;
    }

    @Override
    protected int getRowFactor() {
        return 2;
    }

    @Override
    protected CellRenderer createRenderer() {
        return createColumnState();
    }
}
