/*
 * Reads a single long timestamp from the agent stream; the data reports no result and is not
 * read-only.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;

public class TimestampData extends ProfilingData {

    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void read(DataReader in, int serialVersion) throws IOException {
        timestamp = in.readLong();
    }

    public boolean hasResult() {
        return false;
    }

    public boolean isReadOnly() {
        return false;
    }

}
