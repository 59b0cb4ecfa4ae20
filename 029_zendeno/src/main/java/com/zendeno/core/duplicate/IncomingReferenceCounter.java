package com.zendeno.core.duplicate;

import com.zendeno.core.engine.AbstractHeapAnalysis;

/**
 * Buckets counts on a 1-2-5 scale per power of ten, for example the number of incoming references.
 */
public class IncomingReferenceCounter extends RangeCollector {

    public IncomingReferenceCounter(long threshold, AbstractHeapAnalysis heap) {
        super(threshold, heap);
    }

    /**
     * Starts 0 and 1 cover a single value; start 200 is labelled 200-499.
     */
    protected String formatLabel(String entryName, Long start) {
        long value = start.longValue();
        if (value == 0) {
            return value + " " + entryName + "s";
        } else if (value == 1) {
            return value + " " + entryName;
        } else {
            return value + "-" + upperBound(value) + " " + entryName + "s";
        }
    }

    /**
     * 37 maps to 20, 640 to 500 and 1 to 1.
     */
    protected long bucketStart(long value) {
        if (value == 0) {
            return 0;
        }
        long magnitude = magnitude(value);
        int digit = (int) (value / magnitude);
        if (digit >= 5) {
            return magnitude * 5;
        }
        if (digit >= 2) {
            return magnitude * 2;
        }
        return magnitude;
    }

    /**
     * The inclusive end of the bucket: 100 gives 199, 200 gives 499 and 500 gives 999.
     */
    private static long upperBound(long start) {
        long magnitude = magnitude(start);
        int digit = (int) (start / magnitude);
        if (digit >= 5) {
            return magnitude * 10 - 1;
        }
        if (digit >= 2) {
            return magnitude * 5 - 1;
        }
        return magnitude * 2 - 1;
    }

    /**
     * The largest power of ten not above the value; values below 10 give 1.
     */
    private static long magnitude(long value) {
        long magnitude = 1;
        for (long i = value; i >= 10; i /= 10) {
            magnitude *= 10;
        }
        return magnitude;
    }
}
