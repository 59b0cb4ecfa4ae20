/*
 * Carries no fields; write throws UnsupportedOperationException, so instances can only be read.
 * Neither cacheable nor blocking.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

public class StubResponse extends ProfilingData {
    @Override
    public void write(DataWriter out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
