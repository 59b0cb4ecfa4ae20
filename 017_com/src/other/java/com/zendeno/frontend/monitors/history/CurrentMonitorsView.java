/*
 * Table view of current monitor usage. It adds a current-monitors request to the settings, and
 * each reply replaces the whole entry list before the rows are refreshed.
 */
package com.zendeno.frontend.monitors.history;

import com.zendeno.core.comm.message.ResponseMessage;
import com.zendeno.core.comm.payload.BaseResponse;
import com.zendeno.core.comm.payload.CurrentMonitorReply;
import com.zendeno.core.comm.payload.MonitorReply;
import com.zendeno.frontend.ProfilingSettings;
import com.zendeno.frontend.monitor.MonitorSession;
import com.zendeno.frontend.profile.settings.ProfileSetting;

public class CurrentMonitorsView extends MonitorTableView {

    /**
     * ID for this view
     */
    private final static String currentViewId = "zendeno.views.monitors.usageTableCurrent";

    public CurrentMonitorsView(MonitorSession session) {
        super(session);
    }

    @Override
    public String getViewId() {
        return currentViewId;
    }

    @Override
    public String getRecorderName() {
        return "CurrentMonitorUsage";
    }

    @Override
    protected void applySettings(ProfilingSettings settings) {
        // The parent's initSettings runs before the current-monitors request is added to the same
        // settings.
        initSettings();
        settings.requestCurrentMonitors();
    }

    @Override
    protected String getKey() {
        return "monitorCurrent";
    }

    @Override
    protected Class<? extends BaseResponse> getResponseType() {
        return CurrentMonitorReply.class;
    }

    @Override
    protected String getTitle() {
        return "Current Monitors";
    }

    @Override
    public ProfileSetting getEventFilter() {
        // Returns null, whereas MonitorHistoryView returns the profile's monitor setting.
        return null;
    }

    public synchronized void onData(ResponseMessage response) {
        // The entries field is pointed at the list that getEntries returns. MonitorHistoryView
        // instead clears and refills its own list. The method is synchronized on this view.
        entries = ((MonitorReply)response.getPayload()).getEntries();
        refreshRows();
    }
}
