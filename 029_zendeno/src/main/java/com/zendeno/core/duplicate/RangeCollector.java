package com.zendeno.core.duplicate;

import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;

import java.io.IOException;
import java.util.Comparator;
import java.util.Map;

/**
 * Groups heap objects into buckets of a value (a percentage or a count), one data set per bucket.
 * Values that are not greater than the threshold are ignored. The result lists the bucket with the
 * greatest value first.
 */
public abstract class RangeCollector {
    private final long threshold;
    private final KeyedCollector<Long> buckets;

    protected RangeCollector(long threshold, AbstractHeapAnalysis heap) {
        this.threshold = threshold;
        this.buckets = new KeyedCollector<>(heap);
    }

    public void add(int index, long value) throws IOException {
        if (value > threshold) {
            buckets.add(index, bucketStart(value));
        }
    }

    public void add(HeapEntry entry, int index, long value) {
        if (value > threshold) {
            buckets.add(entry, index, bucketStart(value));
        }
    }

    public boolean isEmpty() {
        return buckets.isEmpty();
    }

    /**
     * Each row is labelled with its range followed by the entry name.
     */
    public ErrorResult build(String entryName, String column) {
        Comparator<Map.Entry> greatestFirst = (a, b) -> Long.compare((Long) b.getKey(), (Long) a.getKey());
        return buckets.build(key -> formatLabel(entryName, key), greatestFirst, column);
    }

    protected abstract String formatLabel(String entryName, Long start);

    protected abstract long bucketStart(long value);
}
