/*
 * Buckets heap objects whose size is above a threshold by a key that subclasses compute from that
 * size, and turns the buckets into a MessageResult. Subclasses supply keyOf, which maps a size to
 * a bucket key, and labelFor, which names a bucket. Callers feed objects through either add
 * overload and call buildResult once accumulation is done.
 */
package com.zendeno.core.heap.grouping;

import com.zendeno.core.dump.HeapDump;
import com.zendeno.core.dump.HeapObject2;
import com.zendeno.core.dump.ObjectGroup;
import com.zendeno.core.source.result.MessageResult;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class AbstractGroupAccumulator {
    protected SortedMap<Long, ObjectGroup> entries = new TreeMap<>();
    private long threshold;
    private HeapDump context;

    public AbstractGroupAccumulator(long threshold, HeapDump context) {
        this.threshold = threshold;
        this.context = context;
    }

    protected abstract long keyOf(long size);

    protected abstract String labelFor(String labelPrefix, Long key);

    /**
     * The threshold is checked before the entry is loaded, so objects at or below it cost no read;
     * with threshold 1000 a size of exactly 1000 is skipped.
     */
    public void add(int index, long size) throws IOException {
        if (size > threshold) {
            HeapObject2 object = context.entry(index);
            add(object, index, size);
        }
    }

    public void add(HeapObject2 object, int index, long size) {
        if (size > threshold) {
            ObjectGroup objectGroup = groupFor(size);
            objectGroup.add(object, index);
        }
    }

    /**
     * The TreeMap yields keys in ascending order, so the labels are produced smallest key first
     * before the reversal below.
     */
    public MessageResult buildResult(String labelPrefix, String header) {
        MessageResult result = new MessageResult();
        for (Map.Entry<Long, ObjectGroup> entry : entries.entrySet()) {
            result.add(labelFor(labelPrefix, entry.getKey()), entry.getValue());
        }
        // entries are sorted ascending by key, the result lists the largest first
        Collections.reverse(result.groups());

        result.withColumn(header);
        return result;
    }

    /**
     * Creates a group the first time a key is seen, so each key owns exactly one group.
     */
    private ObjectGroup groupFor(long size) {
        Long key = keyOf(size);
        ObjectGroup objectGroup = entries.get(key);
        if (objectGroup == null) {
            objectGroup = context.newGroup(false);
            entries.put(key, objectGroup);
        }
        return objectGroup;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }
}
