/*
 * Bins whole percentages from 0 to 100 into ten ranges of width 10. 100 is folded into the top
 * range, which is labelled "90 - 100". For example, 57 goes to bucket 50 and is labelled "50 - 59%
 * enqueued" when percent is set.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;

public class PercentRangeGrouping extends BinnedDataSet
{
    private boolean percent;

    public PercentRangeGrouping(long threshold, HeapAnalysis heap, boolean percent)
    {
        super(threshold, heap);
        this.percent = percent;
    }

    @Override
    protected String labelFor(String category, Long bucket)
    {
        return bucket + " - " + (bucket == 90 ? 100 : bucket + 9) + (percent ? "% " : " ") + category;
    }

    @Override
    protected long toBucket(long size)
    {
        if (size == 100)
            return 90;

        return size / 10 * 10;
    }

}
