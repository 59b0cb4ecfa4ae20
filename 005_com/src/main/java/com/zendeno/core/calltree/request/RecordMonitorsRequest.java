/*
 * Writes an enabled flag and, only when that flag is true, a start int and an end int after it.
 * readFrom always throws UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

public class RecordMonitorsRequest implements ObjectReadable {
    private boolean enabled;
    private int start;
    private int end;

    public RecordMonitorsRequest(boolean enabled, int start, int end) {
        this.enabled = enabled;
        this.start = start;
        this.end = end;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeBoolean(enabled);
        // When disabled, start and end are not written, so the payload is a single boolean
        // whatever they hold.
        if (enabled) {
            dataCursor.writeInt(start);
            dataCursor.writeInt(end);
        }
    }
}
