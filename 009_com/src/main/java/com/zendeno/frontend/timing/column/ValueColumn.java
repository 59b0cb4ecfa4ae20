/*
 * Numeric column whose cells hold the timing model's value for each row, with a default width of
 * 400; rendering, totals and sorting come from NumericColumnBase.
 */
package com.zendeno.frontend.timing.column;

import com.zendeno.frontend.view.data.table.ColumnValue;
import com.zendeno.frontend.timing.TimingModel;
import com.zendeno.frontend.timing.TimingRow;

public class ValueColumn extends NumericColumnBase {
    public ValueColumn(String name, TimingModel table) {
        super(name, table);
    }

    @Override
    protected ColumnValue computeValue(TimingRow row) {
        return getTable().getRowValue(row);
    }

    @Override
    protected int getDefaultWidth() {
        return 400;
    }

    @Override
    protected int getRowFactor() {
        return -1;
    }
}
