/*
 * Sends only the numeric code of the wrapped type, so THREADS goes out as 2. The type itself stays
 * available through getMonitorType.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.comm.DataCursor;
import com.zendeno.agent.comm.ObjectReadable;

import java.io.IOException;

/**
 * {@link ObjectReadable} entity to write out {@link MonitorUsageStatsType}s.
 */
public class MonitorTypeWriter implements ObjectReadable {
    private MonitorUsageStatsType monitorType;

    public MonitorTypeWriter(MonitorUsageStatsType monitorType) {
        this.monitorType = monitorType;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor dataCursor, int version) throws IOException {
        // A null type throws NullPointerException here, since getCode is called on it.
        dataCursor.writeInt(monitorType.getCode());
    }

    public MonitorUsageStatsType getMonitorType() {
        return monitorType;
    }
}
