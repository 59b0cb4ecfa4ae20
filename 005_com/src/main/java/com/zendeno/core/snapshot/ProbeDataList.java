/*
 * Reads a boolean-prefixed sequence of monitor usage entries from an agent stream and keeps only
 * the non-empty ones in probes. getProbes returns the list itself, so callers share it and can
 * change it.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.MonitorUsageStats;

import java.io.IOException;
import java.util.ArrayList;

public class ProbeDataList extends ProfilingData {

    private final ArrayList<MonitorUsageStats> probes = new ArrayList<MonitorUsageStats>();

    public ArrayList<MonitorUsageStats> getProbes() {
        return probes;
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        while (in.readBoolean()) {
            MonitorUsageStats usageStats = new MonitorUsageStats();
            usageStats.readEntry(in, protocolVersion);
            // Empty entries are still read in full, which keeps the stream position right, and are
            // then discarded.
            if (!usageStats.isEmpty()) {
                probes.add(usageStats);
            }
        }
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

}
