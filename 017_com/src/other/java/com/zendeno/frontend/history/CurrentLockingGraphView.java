/*
 * Page that asks the profiling settings for current monitors and shows them in a
 * CurrentLockingGraphComponent, expecting CurrentMonitorReply payloads.
 */
package com.zendeno.frontend.history;

import com.zendeno.core.comm.payload.BaseResponse;
import com.zendeno.core.comm.payload.CurrentMonitorReply;
import com.zendeno.frontend.ProfilingSettings;
import com.zendeno.frontend.monitor.MonitorSession;

public class CurrentLockingGraphView extends MonitorGraphPage<CurrentLockingGraphComponent> {

    /**
     * ID for this view
     */
    private final static String currentGraphViewId = "zendeno.views.monitors.graphCurrent";

    public CurrentLockingGraphView(MonitorSession session) {
        super(session);
    }

    @Override
    protected String getPageTitle() {
        return "Current Locking Graph";
    }

    @Override
    protected String getId() {
        // Same key as CurrentMonitorsView returns from getKey.
        return "monitorCurrent";
    }

    @Override
    protected Class<? extends BaseResponse> getEventType() {
        return CurrentMonitorReply.class;
    }

    @Override
    protected void configure(ProfilingSettings s) {
        s.requestCurrentMonitors();
    }

    @Override
    public String getViewId() {
        return currentGraphViewId;
    }

    @Override
    protected CurrentLockingGraphComponent createGraph() {
        return new CurrentLockingGraphComponent(this);
    }

}
