/*
 * Sends a single boolean telling whether the given HTTP timing phase is enabled, as computed by
 * HttpTimingPhase.isEnabled. It only writes: readFrom always throws UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.probe.hbase.support.HttpTimingPhase;

import java.io.IOException;

public class RequestBodyProbe extends BufferedPayload {
    private final HttpTimingPhase phase;

    public RequestBodyProbe(HttpTimingPhase phase) {
        this.phase = phase;
    }

    @Override
    public void readFrom(AgentEvent event, int version)
            throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void writeBody(DataCursor cursor)
            throws IOException {
        // The body is this one boolean; the phase itself is not written.
        cursor.writeBoolean(HttpTimingPhase.isEnabled(this.phase));
    }
}
