/*
 * Sorts percentages into ten-wide ranges labeled like "30 - 39% type", with the percent sign only
 * when the percent flag is set.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.heapdump.HeapDump;

public class PercentRangeGrouping extends AbstractGroupAccumulator {
    private boolean percent;

    public PercentRangeGrouping(long classId, HeapDump snapshot, boolean percent) {
        super(classId, snapshot);
        this.percent = percent;
    }

    @Override
    protected String labelFor(String type, Long group) {
        return group + " - " + (group == 90 ? 100 : group + 9) + (percent ? "% " : " ") + type;
    }

    @Override
    protected long keyOf(long ref) {
        // 100 joins the 90 bucket, so the last range reads 90 - 100.
        if (ref == 100) return 90;
        return (ref/10)*10;
    }
}
