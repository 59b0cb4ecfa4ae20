/*
 * Profiling data whose body is the common header followed by one long duration; it is neither
 * cacheable nor blocking.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

public class DurationProfilingData extends ProfilingData {
    private long duration;

    public long getDuration() {
        return duration;
    }

    public void read(DataReader reader, int protocolVersion) throws IOException {
        super.read(reader, protocolVersion);
        // Read after the header, so the order on the stream is timestamp, event id, duration.
        duration = reader.readLong();
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }
}
