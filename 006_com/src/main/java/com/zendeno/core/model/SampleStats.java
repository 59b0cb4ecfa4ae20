/*
 * Holds, for one thread state, a time and min/max counts, read as long, int, int. -1 marks fields
 * not yet read. getMin and getMax widen the ints through ThreadSampleSeries.toUnsigned.
 */
package com.zendeno.core.model;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

class SampleStats {
    long time = -1;
    protected int minCount = -1;
    protected int maxCount = -1;

    public SampleStats readFrom(DataReader in) throws IOException {
        time = in.readLong();
        minCount = in.readInt();
        maxCount = in.readInt();

        return this;
    }

    public long getMin() {
        return ThreadSampleSeries.toUnsigned(minCount);
    }

    public long getMax() {
        return ThreadSampleSeries.toUnsigned(maxCount);
    }

    public long getTime() {
        return time;
    }
}
