package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * For one event sum of a control object, the sum of one numeric payload field of its events;
 * totaled in the footer.
 */
public class DataColumn extends Column {

    private final int sumIndex;
    private final int fieldIndex;

    public DataColumn(int sumIndex, String sumName, String fieldName, int fieldIndex) {
        super((sumName + " " + fieldName + " Sum").trim());
        this.sumIndex = sumIndex;
        this.fieldIndex = fieldIndex;
    }

    @Override
    public Object getCellValue(Object value) {
        return Long.valueOf(((SampleCounter) value).getSum(sumIndex).getAdditionalSum(fieldIndex));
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
        return ((SampleCounter) value).getSum(sumIndex).getAdditionalSum(fieldIndex);
    }
}
