/*
 * Decodes a message that carries a sample count and a minimum and maximum time, read after the
 * base payload fields as an int followed by two longs.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.MessagePayload;

import java.io.IOException;

public class ClockCommand extends MessagePayload {

    private int sampleCount;
    private long minTime;
    private long maxTime;

    public int getSampleCount() {
        return sampleCount;
    }

    public long getMinTime() {
        return minTime;
    }

    public long getMaxTime() {
        return maxTime;
    }

    /**
     * The read order follows the stream layout, so swapping the two readLong calls would silently
     * swap the minimum and maximum values.
     */
    public void readFrom(DataReader reader) throws IOException {
        super.readFrom(reader);
        sampleCount = reader.readInt();
        minTime = reader.readLong();
        maxTime = reader.readLong();
    }

    public boolean isPending() {
        return false;
    }

    public boolean isFinal() {
        return false;
    }
}
