package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * One payload field of a control object, chosen by its index, named after the field.
 */
public class ControlObjectColumn extends Column {

    private final int index;
    private final AdditionalData field;

    public ControlObjectColumn(int index, AdditionalData field) {
        super(field.getName());
        this.index = index;
        this.field = field;
        // getCellType reads the field, so init runs only now.
        init();
    }

    @Override
    protected boolean shouldInit() {
        return false;
    }

    @Override
    public Object getCellValue(Object value) {
        Object[] data = ((SampleCounter) value).getAdditionalData();
        return data == null || index >= data.length ? null : data[index];
    }

    /**
     * int and long fields are integer columns, float and double fractional ones, everything else
     * text.
     */
    @Override
    protected ColumnType getCellType() {
        DataType type = field.getDataType();
        if (type == DataType.INT || type == DataType.LONG) {
            return ColumnType.INTEGER_NUMBER;
        }
        if (type == DataType.FLOAT || type == DataType.DOUBLE) {
            return ColumnType.FRACTIONAL_NUMBER;
        }
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 150;
    }

    @Override
    protected int getMaxRows() {
        return 5;
    }
}
