package com.zendeno.core.duplicate;

import com.zendeno.core.engine.AbstractHeapAnalysis;

/**
 * Buckets percentages into ten-wide ranges, for example the share of null slots of arrays.
 */
public class SparseArrayFinder extends RangeCollector {
    private final boolean percentSuffix;

    public SparseArrayFinder(long threshold, AbstractHeapAnalysis heap, boolean percentSuffix) {
        super(threshold, heap);
        this.percentSuffix = percentSuffix;
    }

    /**
     * The top bucket, 90, is labelled 90 - 100 because 100 is put into it.
     */
    protected String formatLabel(String entryName, Long start) {
        return start + " - " + (start.longValue() == 90 ? 100 : start.longValue() + 9) + (percentSuffix ? "% " : " ") + entryName;
    }

    protected long bucketStart(long value) {
        return value == 100 ? 90 : value / 10 * 10;
    }
}
