/*
 * A message with no payload: readFrom reads nothing, yet the message is a request and expects a
 * response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;

public class EmptyData extends ProfilingData {
    public EmptyData() {
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    @Override
    public void readFrom(AgentEvent input, int version) throws IOException {
    }
}
