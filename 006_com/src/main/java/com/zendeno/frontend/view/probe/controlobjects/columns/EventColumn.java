package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * For one event sum of a control object, the number of events; totaled in the footer.
 */
public class EventColumn extends Column {

    private final int sumIndex;

    public EventColumn(int sumIndex, String sumName) {
        super((sumName + " Count").trim());
        this.sumIndex = sumIndex;
    }

    @Override
    public Object getCellValue(Object value) {
        return Long.valueOf(((SampleCounter) value).getSum(sumIndex).getCount());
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
        return ((SampleCounter) value).getSum(sumIndex).getCount();
    }
}
