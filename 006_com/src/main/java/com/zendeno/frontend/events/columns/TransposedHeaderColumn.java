/*
 * String column headed Transposed Header whose every cell holds the fixed text Value. The counter
 * is cast but never read, so no two rows can differ.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;

public class TransposedHeaderColumn extends BaseColumn {
    public TransposedHeaderColumn() {
        super("Transposed Header");
    }

    public Object getHeaderValue(SampleCounter c) {
        return "Value";
    }

    @Override
    protected ColumnType getCellType() {
        return ColumnType.STRING;
    }

    @Override
    public Object getCellValue(Object o) {
        return getHeaderValue((SampleCounter) o);
    }
}
