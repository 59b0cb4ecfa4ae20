/*
 * Totaled integer column showing one sum from the statistics at the probe index, with valueIndex
 * choosing which sum; the header suffix is the label plus Sum.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.core.model.SampleCounter;
import com.zendeno.frontend.history.table.ColumnType;

public class SumColumn extends IndexedColumn {
    /**
     * Passed to getSum for both the cell and the total, so the two always use the same sum.
     */
    private int valueIndex;

    public SumColumn(int probeIndex, String objectName, String label, int valueIndex) {
        super(probeIndex, objectName, label + " Sum");
        this.valueIndex = valueIndex;
    }

    public Long getSum(SampleCounter counter) {
        return computeSum(counter);
    }

    protected long computeSum(SampleCounter counter) {
        return getStructure(counter).getSum(valueIndex);
    }

    @Override
    public ColumnType getCellType() {
        return ColumnType.INTEGER_NUMBER;
    }

    @Override
    protected long getSumValue(Object o) {
        return computeSum((SampleCounter) o);
    }

    @Override
    public Object getCellValue(Object o) {
        return getSum((SampleCounter) o);
    }
}
