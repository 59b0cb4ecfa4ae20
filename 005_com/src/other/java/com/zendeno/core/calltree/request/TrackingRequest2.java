/*
 * Fills the body of a BufferedPayload with a name, a boolean flag and a TrackingInfo, in that
 * order. readFrom always throws UnsupportedOperationException.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.probe.structures.TrackingInfo;

import java.io.IOException;

public class TrackingRequest2 extends BufferedPayload {
    private String name;
    private TrackingInfo trackingInfo;
    private boolean flag;

    public TrackingRequest2(String name, TrackingInfo trackingInfo, boolean flag) {
        this.name = name;
        this.trackingInfo = trackingInfo;
        this.flag = flag;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void writeBody(DataCursor dataCursor) throws IOException {
        dataCursor.writeUTF(name);
        dataCursor.writeBoolean(flag);
        // The TrackingInfo writes itself last, so its own fields follow the name and the flag on
        // the wire. A null trackingInfo throws NullPointerException here.
        trackingInfo.write(dataCursor);
    }
}
