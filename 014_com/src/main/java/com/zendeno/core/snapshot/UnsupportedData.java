/*
 * A message type that is neither a request nor awaits a response and that cannot be written; write
 * always throws.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

public class UnsupportedData extends ProfilingData {
    @Override
    public void write(DataCursor out, int modelVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

}
