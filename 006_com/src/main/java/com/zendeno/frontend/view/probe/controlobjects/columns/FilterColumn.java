package com.zendeno.frontend.view.probe.controlobjects.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.Column;
import com.zendeno.frontend.history.table.ColumnType;

/**
 * The name of a control object, titled with the probe's name label; the text the filter bar
 * matches.
 */
public class FilterColumn extends Column {

    public FilterColumn(String nameLabel) {
        super(nameLabel);
    }

    @Override
    public Object getCellValue(Object value) {
        return ((SampleCounter) value).getName();
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.STRING;
    }

    @Override
    protected int getDefaultWidth() {
        return 400;
    }

    /**
     * Names are not limited in width.
     */
    @Override
    protected int getMaxRows() {
        return -1;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }
}
