/*
 * Monitor view of current monitor usage: it requests the current data with a wait cursor and is
 * keyed "monitorCurrent". The CurrentMonitorsData response replaces waitingStacks and schedules a
 * refresh, which clears the cursor. The freeze state comes from the owning MonitorHistory, and a
 * time-scale settings dialog is created lazily and closed with the view.
 */
package com.zendeno.frontend.j.f.monitors;

import com.zendeno.core.config.responses.CurrentMonitorsData;
import com.zendeno.core.config.responses.ProfilingData;
import com.zendeno.core.config.responses.Response;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.ProfilingSession;
import com.zendeno.frontend.monitor.settings.AbstractSettingsDialog;
import com.zendeno.frontend.monitor.settings.TimeScaleSettingsDialog;
import com.zendeno.frontend.views.MonitorHistory;
import com.zendeno.frontend.views.ViewType;
import com.zendeno.frontend.views.toolbar.freeze.FreezeAction;

/**
 * The current monitors view.
 */
public class CurrentMonitorsView extends AbstractMonitorView {


    /**
     * Stays null until getFilterModel is called while supportsFilter() is true.
     */
    private TimeScaleSettingsDialog filterModel;

    public CurrentMonitorsView(MonitorHistory owner) {
        super(owner, ViewType.CURRENT_MONITORS, true);
    }

    /**
     * Returns the filter selector dialog.
     * @return the filter selector dialog
     */
    @Override
    public AbstractSettingsDialog getFilterModel() {
        // Created at most once; returns null while filtering is unsupported.
        if (filterModel == null && supportsFilter()) {
            filterModel = new TimeScaleSettingsDialog(((MainWindow) getOwner()));
        }

        return filterModel;
    }

    /**
     * {@inheritDoc}
     * Closes the filter dialog if it has been created.
     */
    @Override
    public void onClose() {
        super.onClose();
        // Only a dialog that was actually created is closed.
        if (filterModel != null) {
            filterModel.close();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void configureDataRequest(ProfilingSession session) {
        // The wait cursor lasts until restoreSelection calls clearCursor after the response is
        // applied.
        showWaitCursor();
        session.requestMonitorUsageCurrent();
    }

    /** {@inheritDoc} */
    @Override
    protected String getViewKey() {
        return "monitorCurrent";
    }

    /** {@inheritDoc} */
    @Override
    protected Class<? extends Response> getResponseClass() {
        return CurrentMonitorsData.class;
    }

    /**
     * {@inheritDoc}
     * Adds current monitor data to the model and refreshes the views.
     */
    @Override
    protected void applyProfilingData(ProfilingData data) {
        synchronized (getLock()) {
            // The list reference is replaced under the lock rather than modified, so
            // restoreSelection sees either the old list or the new one.
            waitingStacks = ((CurrentMonitorsData) data).getMonitors();
        }
        scheduleRefresh();
    }
    

    @Override
    protected FreezeAction getStateFilter() {
        return getProfiler().getFreezeAction();
    }    
}
