/*
 * Timeline controller for the monitor history graph. It supplies an EventTimeline as the scroll
 * model, TimelineBookmarks as the detail panel, single-interval selection and telemetry settings
 * taken from the session configuration, with shared defaults when there is none. refresh and
 * refreshTimeline both stretch the timeline's data length up to the present: refresh uses the main
 * panel's current time and also clears the selection, while refreshTimeline uses the controller's
 * elapsed time. The owner is kept so that the timeline can reach the locking history graph view
 * through getParentView.
 */
package com.zendeno.frontend.locking;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;
import com.zendeno.frontend.chart.selection.AbstractTimelinePanel;
import com.zendeno.frontend.chart.selection.DetailPanel;
import com.zendeno.frontend.chart.selection.IntervalSelectionController;
import com.zendeno.frontend.viewsettings.FilterModel;
import com.zendeno.frontend.stacktrace.TimelineBookmarks;
import com.zendeno.settings.SessionConfig;
import com.zendeno.view.MonitorHistoryTelemetrySettings;
import com.zendeno.view.TimeBasedViewSettings;

import java.awt.Dimension;

import javax.swing.SwingUtilities;

public class HistoryView extends IntervalSelectionController {
    public static final String TELEMETRY = "telemetry";

    private static final MonitorHistoryTelemetrySettings DEFAULT_SETTINGS = new MonitorHistoryTelemetrySettings();
    private static final Dimension PREFERRED_SIZE = new Dimension(100, 150);

    private LockingHistoryMonitor owner;

    public HistoryView(LockingHistoryMonitor owner) {
        // The host view goes to the superclass, while the owner itself is kept for getParentView.
        super(owner.getHostView());
        this.owner = owner;
        setLabelText("Monitor history graph time line");
    }

    @Override
    protected String getViewKey() {
        return TELEMETRY;
    }

    public LockingHistoryMonitor getParentView() {
        return owner;
    }

    public void refresh() {
        // The lock is held only while the task is queued; the lambda runs later on the event
        // thread without it.
        synchronized (getLock()) {
            SwingUtilities.invokeLater(() -> {
                SessionView mainPanel = ((SessionFrame) getFrame()).getMainPanel();
                // Data length is the current time minus the seconds origin, both read from the
                // main panel, so the timeline ends at the present; any selection is then dropped.
                getTimelinePanel().setDataLength(mainPanel.getCurrentTime() - mainPanel.getSeconds());
                clearSelection();
            });
        }
    }

    protected EventTimeline createGraph() {
        return new EventTimeline(this);
    }

    @Override
    protected FilterModel createHeaderModel() {
        // This view has no header filter model.
        return null;
    }

    protected MonitorHistoryTelemetrySettings getSessionSettings() {
        SessionConfig sessionConf = ((SessionFrame) getMonitor().getFrame()).getSessionConf();
        // Without a session configuration, the shared static default settings are used.
        if (sessionConf == null) {
            return DEFAULT_SETTINGS;
        }
        return sessionConf.getTelemetrySettings();
    }

    @Override
    protected String getTitle() {
        // Requires a session configuration; unlike getSessionSettings, there is no fallback here.
        return ((SessionFrame) getFrame()).getSessionConf().getSessionInfo().getDisplayName();
    }

    @Override
    protected DetailPanel createBrowser() {
        return new TimelineBookmarks(this);
    }

    @Override
    protected void onDispose() {
    }

    @Override
    public Dimension getPreferredSize() {
        return PREFERRED_SIZE;
    }

    @Override
    public SelectionMode getSelectionMode() {
        return SelectionMode.SINGLE_INTERVAL;
    }

    public void refreshTimeline() {
        scrollToNow();
    }

    private void scrollToNow() {
        // Dividing elapsed time by 10000 gives the timeline unit that EventTimeline also uses; for
        // example, an elapsed time of 2,500,000 gives 250, and with an origin of 100 the data
        // length becomes 150.
        int now = (int) (((SessionFrame) getFrame()).getController().getElapsedTime() / 10000L);
        AbstractTimelinePanel timelinePanel = getTimelinePanel();
        int dataLength = now - timelinePanel.getOriginValue();
        timelinePanel.setDataLength(dataLength);
    }

    @Override
    protected TimeBasedViewSettings getSettings() {
        return getSessionSettings();
    }

    @Override
    protected AbstractTimelinePanel createScrollModel() {
        // The scroll model is a new EventTimeline graph bound to this controller.
        return createGraph();
    }
}
