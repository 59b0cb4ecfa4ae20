package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * For one event sum of a control object, the summed throughput of the events; totaled in the footer.
 */
public class LockColumn extends Column {

    private final int sumIndex;

    public LockColumn(int sumIndex, String sumName) {
        super((sumName + " Throughput").trim());
        this.sumIndex = sumIndex;
    }

    @Override
    public Object getCellValue(Object value) {
        return Long.valueOf(((SampleCounter) value).getSum(sumIndex).getValue());
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    public boolean isTotaled() {
        return true;
    }

    @Override
    protected long getSumValue(Object value) {
        return ((SampleCounter) value).getSum(sumIndex).getValue();
    }
}
