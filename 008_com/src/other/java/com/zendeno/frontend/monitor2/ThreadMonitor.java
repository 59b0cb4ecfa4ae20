/*
 * Contention view for the monitors in use right now. Each MonitorUsageCurrentResponse replaces the
 * shared rows, and the table is reloaded through restoreSelection. The view qualifies only for
 * local attaches and uses the parent's right chart as its data source.
 */
package com.zendeno.frontend.monitor2;

import com.zendeno.core.comm.messages.Message;
import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.MonitorResponse;
import com.zendeno.core.comm.response.MonitorUsageCurrentResponse;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.recording.FreezeAction;
import com.zendeno.view.settings.ViewPanel;

public class ThreadMonitor extends ContentionView {

    private static final String CURRENT_TABLE_KEY = "zendeno.views.monitors.usageTableCurrent";

    public ThreadMonitor(MonitorsView monitorsView) {
        super(monitorsView, true);
    }

    @Override
    public String getPreferencesKey() {
        return CURRENT_TABLE_KEY;
    }

    @Override
    public String getHelpTopic() {
        return "CurrentMonitorUsage";
    }

    @Override
    protected void runRecordAction(SessionController sessionController) {
        startRequest();
        sessionController.requestMonitorUsageCurrent();
    }

    @Override
    protected String getTabKey() {
        return "monitorCurrent";
    }

    @Override
    protected Class<? extends CommResult> getMessageType() {
        return MonitorUsageCurrentResponse.class;
    }

    @Override
    protected String getTitle() {
        return "Current Monitors";
    }

    @Override
    public ViewPanel getViewSettings() {
        // Returns null because this view has no settings panel of its own.
        return null;
    }

    @Override
    public synchronized void onEvent(Message message) {
        rows = ((MonitorResponse) message.getResponse()).getMonitorEntries();
        restoreSelection();
    }

    @Override
    protected FreezeAction getDataSource() {
        return getParentView().getRightChart();
    }
}
