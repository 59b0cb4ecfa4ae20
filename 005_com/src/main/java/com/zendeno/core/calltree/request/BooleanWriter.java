/*
 * Holds one boolean and writes it to a DataCursor as a single boolean. It is write-only, since
 * readFrom always throws UnsupportedOperationException. Subclasses such as FlagAndCountRequest
 * call this writeTo first and append their own fields after it.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;

import java.io.IOException;

public class BooleanWriter implements ObjectReadable {
    private final boolean enabled;

    public BooleanWriter(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        dataCursor.writeBoolean(enabled);
    }
}
