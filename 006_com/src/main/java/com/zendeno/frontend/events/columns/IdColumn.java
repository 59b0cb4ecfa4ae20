/*
 * String-typed, filterable column 80 wide whose value is the counter's total, not a separate
 * identifier; it reports a column span of 2.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;

public class IdColumn extends BaseColumn {
    public IdColumn() {
        super("ID");
    }

    public Object getId(SampleCounter c) {
        return c.getTotal();
    }

    @Override
    public ColumnType getCellType() {
        return ColumnType.STRING;
    }

    @Override
    public int getDefaultWidth() {
        return 80;
    }

    @Override
    public int getColumnSpan() {
        return 2;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public Object getCellValue(Object o) {
        return getId((SampleCounter) o);
    }
}
