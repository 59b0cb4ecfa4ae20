/*
 * Groups values from 0 to 100 into ten-wide buckets keyed by their lower bound, labelled with or
 * without a percent sign.
 */
package com.zendeno.core.analysis2;

import com.zendeno.core.analysis.HeapAnalysis;

public class PercentGrouping extends BucketedGrouping {

    private boolean percent;

    public PercentGrouping(long visibleCount, HeapAnalysis analysis, boolean percent) {
        super(visibleCount, analysis);
        this.percent = percent;
    }

    @Override
    protected String labelFor(String name, Long maxExclusive) {
        // Key 40 gives "40 - 49% name". Key 90 also holds 100, so its upper end is shown as 100.
        return maxExclusive + " - " + ((maxExclusive == 90) ? 100 : maxExclusive + 9) + (percent ? "% " : " ") + name;
    }

    @Override
    protected long keyOf(long value) {
        // truncate to 10-wide buckets, with special case for 100%
        return (value == 100) ? 90 : ((value / 10) * 10);
    }
}
