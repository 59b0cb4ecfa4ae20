/*
 * Monitor table for the current state: it sends a current-monitor-usage request and fills its rows
 * from each SimpleMonitorCollection response. Availability is attach-mode restricted, and the
 * freeze action is the monitors view's primary one.
 */
package com.zendeno.frontend.lockhistory;

import com.zendeno.core.comm.event.ResponseEvent;
import com.zendeno.core.comm.response.MonitorCollection;
import com.zendeno.core.comm.response.SimpleMonitorCollection;
import com.zendeno.frontend.ProfilingSessionController;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.ui.recording.FreezeViewAction;
import com.zendeno.session.view.ViewBase;

public class CurrentMonitorView extends AbstractMonitorView {
    private static final String USAGE_TABLE_CURRENT_KEY = "zendeno.views.monitors.usageTableCurrent";

    public CurrentMonitorView(MonitorsView frontend2) {
        super(frontend2,"Current Monitors",true);
    }

    @Override
    public String getPanelTitle() {
        return USAGE_TABLE_CURRENT_KEY;
    }

    @Override
    public String getDefaultFileName() {
        return "CurrentMonitorUsage";
    }

    @Override
    protected void applyFilter(ProfilingSessionController control) {
        getRowFilter().resetSilently();
        control.requestMonitorUsageCurrent();
    }

    @Override
    protected String getHistoryKey() {
        return "monitorCurrent";
    }

    @Override
    protected Class getEntityClass() {
        return SimpleMonitorCollection.class;
    }

    @Override
    public ViewBase getActiveNode() {
        return null;
    }

    /**
     * Replaces the row list with the response's items. Synchronized on the view, as
     * refreshSelection is, so the swap and the model update cannot interleave.
     */
    @Override
    public synchronized void onResponse(ResponseEvent event) {
        rows = ((MonitorCollection) event.getResponse()).getItems();
        refreshLater();
    }

    @Override
    protected FreezeViewAction getRowStatistics() {
        return getMonitorFrontend().getFreezeAction();
    }
}
