/*
 * Totaled column showing the throughput from the statistics at the probe index, with a CUSTOM cell
 * type and a SizeCellRenderer to draw it.
 */
package com.zendeno.frontend.events.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.i.f.probeview.SizeCellRenderer;

public class ThroughputColumn extends IndexedColumn {
    public ThroughputColumn(int probeIndex, String objectName) {
        super(probeIndex, objectName, "Throughput");
    }

    public Long getThroughput(SampleCounter counter) {
        return computeThroughput(counter);
    }

    protected long computeThroughput(SampleCounter c) {
        return getStructure(c).getThroughput();
    }

    /**
     * A new SizeCellRenderer is built on each call, so the column holds no renderer state of its
     * own here.
     */
    @Override
    protected HighlightTableCellRenderer createRenderer() {
        return new SizeCellRenderer();
    }

    @Override
    public ColumnType getCellType() {
        return ColumnType.CUSTOM;
    }

    /**
     * The total receives the same throughput value as the cell, unboxed as a long.
     */
    @Override
    protected long getSumValue(Object o) {
        return computeThroughput((SampleCounter) o);
    }

    @Override
    public Object getCellValue(Object o) {
        return getThroughput((SampleCounter) o);
    }
}
