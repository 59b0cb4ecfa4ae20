/*
 * Reads one long timestamp after the timed header read by the superclass; both come from the same
 * stream, so the order cannot change.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

public class TimestampResponse extends TimedResponse {
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);

        timestamp = in.readLong();
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }
}
