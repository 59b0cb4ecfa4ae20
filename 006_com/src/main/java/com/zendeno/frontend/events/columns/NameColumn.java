/*
 * Wide string column showing the counter's own description, with a default width of 400. Its
 * getMaxRows returns -1, where the other columns here return positive limits of 2, 3 or 5.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;

public class NameColumn extends BaseColumn {
    public NameColumn(String name) {
        super(name);
    }

    public Object getName(SampleCounter counter) {
        return counter.describe();
    }

    @Override
    public ColumnType getCellType() {
        return ColumnType.STRING;
    }

    @Override
    public int getDefaultWidth() {
        return 400;
    }

    @Override
    protected int getMaxRows() {
        return -1;
    }

    @Override
    public Object getCellValue(Object o) {
        return getName((SampleCounter) o);
    }
}
