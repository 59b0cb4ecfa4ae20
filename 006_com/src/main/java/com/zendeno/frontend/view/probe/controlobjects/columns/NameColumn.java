package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * The name of a control object, the first column of its detail table.
 */
public class NameColumn extends Column {

    public NameColumn() {
        super("Name");
    }

    @Override
    public Object getCellValue(Object value) {
        return ((SampleCounter) value).getName();
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.STRING;
    }
}
