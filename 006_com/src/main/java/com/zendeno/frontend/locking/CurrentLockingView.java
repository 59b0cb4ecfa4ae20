/*
 * Supplies the live variant of LockingView. It listens for SimpleMonitorCollection messages and
 * requests current monitor usage when activated. It builds a CurrentLockingGraph as its model and
 * takes its freeze state from the host frame's freeze action.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.comm.response.SimpleMonitorCollection;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.ui.recording.FreezeViewAction;

public class CurrentLockingView
    extends LockingView
{
    private static final String VIEW_ID = "zendeno.views.monitors.graphCurrent";

    public CurrentLockingView(MonitorsView host)
    {
        // Passing true marks the graph as dynamic, which makes LockingView restrict attach mode in
        // this view's availability context.
        super(host, true);
    }

    @Override
    public String getTitle()
    {
        return "Current Locking Graph";
    }

    @Override
    protected String getTabName() {
        return "monitorCurrent";
    }

    @Override
    protected Class getMessageClass() {
        return SimpleMonitorCollection.class;
    }

    @Override
    protected void activateGraph(ProfilingSessionController controller) {
        controller.requestMonitorUsageCurrent();
    }

    public String getHelpId() {
        return "zendeno.views.monitors.graphCurrent";
    }

    protected CurrentLockingGraph createGraph() {
        return new CurrentLockingGraph(this);
    }

    /**
     * The frame-wide freeze action serves as the selection model, so freezing the frame stops data
     * requests in onSelected and disables the view in isViewEnabled.
     */
    @Override
    protected FreezeViewAction getSelectionModel() {
        return getFrame().getFreezeAction();
    }

    @Override
    protected MonitorGraph createModel() {
        return createGraph();
    }
}
