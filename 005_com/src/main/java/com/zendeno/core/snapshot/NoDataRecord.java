/*
 * Base for records that carry nothing on the wire, are not requests and expect no response; the
 * final methods keep subclasses from changing that.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;

public abstract class NoDataRecord extends ProfilingData {
    protected NoDataRecord() {
    }

    protected NoDataRecord(Throwable cause) {
        super(cause);
    }

    @Override
    public final void readFrom(AgentEvent input, int version) throws IOException {
    }

    @Override
    public final boolean expectsResponse() {
        return false;
    }

    @Override
    public final boolean isRequest() {
        return false;
    }
}
