package com.zendeno.core.view.results;

import com.zendeno.core.model.MonitorGroup;
import com.zendeno.core.snapshot.ProfilingData;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer to MONITOR_USAGE_STATS: the monitor events grouped by monitor, thread or monitor
 * class. It is not a request and expects no response.
 */
public class MonitorGroupList extends ProfilingData {
    private final List<MonitorGroup> groups = new ArrayList<MonitorGroup>();

    public List<MonitorGroup> getGroups() {
        return groups;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }
}
