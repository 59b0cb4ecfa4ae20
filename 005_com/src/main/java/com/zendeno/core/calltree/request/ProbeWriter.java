/*
 * Wraps one ViewFilter and writes it with ViewFilter.write, not the writeNullable form that
 * ProbeRequest2 uses. readFrom always throws UnsupportedOperationException, and getProbe returns
 * the wrapped filter.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.comm.ObjectReadable;
import com.zendeno.core.model.ViewFilter;

import java.io.IOException;

public class ProbeWriter implements ObjectReadable {

    private ViewFilter probe;

    public ProbeWriter(ViewFilter probe) {
        this.probe = probe;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public synchronized void writeTo(DataCursor dataCursor, int version) throws IOException {
        ViewFilter.write(probe, dataCursor);
    }

    public ViewFilter getProbe() {
        return probe;
    }
}
