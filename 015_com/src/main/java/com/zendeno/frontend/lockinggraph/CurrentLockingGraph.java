/*
 * Plugs the current locking graph into MonitorPanelBase by supplying the ViewType, the tab key
 * "monitorCurrent", ThreadDumpData as the event class and the current-locking binding on the
 * action host. createMonitorPanel delegates to createDetails, which builds a LockGraphPanel, so
 * overriding createDetails changes the graph the base uses.
 */
package com.zendeno.frontend.lockinggraph;

import com.zendeno.core.snapshot.ThreadDumpData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.views.ViewHost;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.ActionHost;

public class CurrentLockingGraph extends MonitorPanelBase
{
    public CurrentLockingGraph(ViewHost aContext)
    {
        super(aContext, true);
    }

    @Override
    protected ViewType getSessionStatus()
    {
        return ViewType.CURRENT_LOCKING_GRAPH;
    }


    @Override
    protected String getTabKey()
    {
        return "monitorCurrent";
    }


    @Override
    protected Class<? extends ProfilingData> getEventClass()
    {
        return ThreadDumpData.class;
    }


    @Override
    protected void bindListeners(ActionHost aActionHost)
    {
        aActionHost.bindCurrentLocking();
    }


    protected LockGraphPanel createDetails()
    {
        return new LockGraphPanel(this);
    }


    @Override
    protected com.zendeno.frontend.views.support.tabs.GraphTabHelper getRecordingControl()
    {
        // Uses the current-graph helper of the monitor views, not the history helper.
        return getMonitorViews().getCurrentGraphHelper();
    }


    @Override
    protected MonitorGraphBase createMonitorPanel()
    {
        return createDetails();
    }
}
