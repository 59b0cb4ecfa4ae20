/*
 * Totaled integer column showing the event count from the counter's statistics at this column's
 * probe index. Cell values and sum values both come from the same lookup, boxed to Long for the
 * cell.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;

public class CountColumn extends IndexedColumn {
    public CountColumn(int probeIndex, String objectName) {
        super(probeIndex, objectName, "Count");
    }

    public Long getCount(SampleCounter counter) {
        return countOf(counter);
    }

    protected long computeCount(SampleCounter c) {
        return countOf(c);
    }

    private long countOf(SampleCounter c) {
        return getStructure(c).getCount();
    }

    @Override
    public ColumnType getCellType() {
        return ColumnType.INTEGER_NUMBER;
    }

    /**
     * Feeds the same count that the cell shows into the column total.
     */
    @Override
    protected long getSumValue(Object o) {
        return computeCount((SampleCounter) o);
    }

    @Override
    public Object getCellValue(Object o) {
        return getCount((SampleCounter) o);
    }
}
