package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * The ID of a control object, the first column of the control objects table; marked exportable,
 * it carries the "Total:" label of the footer.
 */
public class CountColumn extends Column {

    public CountColumn() {
        super("ID");
    }

    @Override
    public Object getCellValue(Object value) {
        return ((SampleCounter) value).getRecordId();
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected int getDefaultWidth() {
        return 80;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }
}
