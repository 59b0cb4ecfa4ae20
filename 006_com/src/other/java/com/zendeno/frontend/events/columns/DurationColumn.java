/*
 * Totaled column showing the duration from the statistics at the probe index, with a CUSTOM cell
 * type and a TimeCellRenderer to draw it.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.ui.TimeCellRenderer;

public class DurationColumn extends IndexedColumn {
    public DurationColumn(int probeIndex, String objectName) {
        super(probeIndex, objectName, "Duration");
    }

    public Long getDuration(SampleCounter counter) {
        return computeDuration(counter);
    }

    protected long computeDuration(SampleCounter c) {
        return getStructure(c).getDuration();
    }

    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new TimeCellRenderer();
    }

    @Override
    public ColumnType getCellType() {
        return ColumnType.CUSTOM;
    }

    /**
     * The total is fed the same duration as the cell, read again from the statistics for each
     * call.
     */
    @Override
    protected long getSumValue(Object o) {
        return computeDuration((SampleCounter) o);
    }

    @Override
    public Object getCellValue(Object o) {
        return getDuration((SampleCounter) o);
    }
}
