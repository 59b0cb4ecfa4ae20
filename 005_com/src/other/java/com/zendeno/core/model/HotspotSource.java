/*
 * Adapts a thread record read from a stream to the ThreadData view. Ids and names come from the
 * thread, start and end times are divided by 10000, and recorded state times are shifted by
 * offset. Pending state times and states are handed out once and then cleared.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.MethodTracker;
import com.zendeno.agent.probe.structures.ThreadRecord;
import com.zendeno.agent.probe.structures.ThreadState;
import com.zendeno.agent.util.primitive.lists.HistogramBuckets;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

public class HotspotSource extends ThreadRecord implements ThreadData {
    private int offset;
    private int level;

    public HotspotSource(int offset, DataInput in, MethodTracker methodTracker,
                         ThreadState threadState, int historySize) throws IOException {
        super(in, methodTracker, threadState, historySize);
        this.offset = offset;
    }

    /**
     * Builds a record without stream data; offset stays 0.
     */
    public HotspotSource(int id, String label, int begin, int finish) {
        super(id, label, begin, finish);
    }

    @Override
    public long getId() {
        return getThreadId();
    }

    @Override
    public String getName() {
        return getThreadName() != null ? getThreadName().toString() : "<null>";
    }

    @Override
    public int getStartMillis() {
        // Integer division by 10000, so a start time of 250000 gives 25.
        return (int) (getStartTime() / 10000L);
    }

    @Override
    public int getEndMillis() {
        return (int) (getEndTime() / 10000L);
    }

    /**
     * While the end value is 0, falls back to the value given to setLevel.
     */
    @Override
    public int getEndTimeMillis() {
        int endTimeMillis = getEndMillis();
        if (endTimeMillis != 0)
            return endTimeMillis;
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    private final int[] emptyInts = new int[0];
    private final byte[] emptyBytes = new byte[0];

    /**
     * Adds offset to each pending time, so [5, 9] with offset 100 gives [105, 109]. The buffer is
     * then cleared, so a second call returns an empty array.
     */
    @Override
    public int[] getStateTimes() {
        if (pendingTimes == null)
            return emptyInts;
        int[] d = pendingTimes.toArray();
        Arrays.setAll(d, (i) -> d[i] + offset);
        pendingTimes = null;
        return d;
    }

    @Override
    public byte[] getStates() {
        if (pendingStates == null)
            return emptyBytes;
        byte[] d = pendingStates.toArray();
        pendingStates = null;
        return d;
    }

    /**
     * If the first bucket begins after the later of the start value and capacity, less offset, the
     * bucket is moved back to that value and the first state entry is set to 3. For example, start
     * 10, capacity 40, offset 5 and bucket 50 give 35.
     */
    public void ensureCapacity(int capacity) {
        HistogramBuckets buckets = getBuckets();
        if (!buckets.isEmpty()) {
            int i = buckets.get(0);
            if (Math.max(getStartMillis(), capacity) - offset < i) {
                getStateSeries().set(0, (byte)3);
                buckets.set(0, Math.max(getStartMillis(), capacity) - offset);
            }
        }
    }
}
