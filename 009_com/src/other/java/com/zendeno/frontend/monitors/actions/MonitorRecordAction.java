/*
 * Toggle action that starts and stops monitor recording. It fills in the hooks of
 * AbstractTraceToggleAction with monitor icons, localized texts, bookmark types and the trace ID
 * "monitors". Starting or stopping is forwarded to the EventsTab view obtained from the main
 * frame's view manager. onMonitorEvent feeds status events back into the toggle state, but only
 * those that match that tab's recording context.
 */
package com.zendeno.frontend.monitors.actions;

import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.source.messages.StatusEvent;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.EventsTab;
import com.zendeno.frontend.sections.common.actions.AbstractTraceToggleAction;
import com.zendeno.frontend.monitors.MonitorMessages;

import javax.swing.Icon;

public class MonitorRecordAction extends AbstractTraceToggleAction {
    private static final Icon MONITORS_ICON = Resources.getIcon("monitors_16.png"); 

    private static final Icon START_ICON =
        Resources.getIcon("monitors_start_16.png");
    private static final Icon START_LARGE_ICON =
        Resources.getIcon("monitors_start_24.png");
    private static final Icon STOP_ICON = Resources.getIcon("monitors_stop_16.png");
    private static final Icon STOP_LARGE_ICON =
        Resources.getIcon("monitors_stop_24.png");

    public MonitorRecordAction(MainFrame frontend) {
        super(frontend);

        // The common icon is stored before updateAppearance runs, after super has set up the
        // frame.
        putValue("commonIcon", MONITORS_ICON);
        updateAppearance();
    }

    @Override
    public String getTraceId() {
        // Fixed trace ID that the base class uses for this toggle.
        return "monitors";
    }

    @Override
    protected void setRecording(boolean start) {
        // Looks the tab up on every call instead of keeping a reference to it.
        getMainFrame().getViewManager().getView(EventsTab.class).setMonitorRecording(start);
    }

    @Override
    protected BookmarkType getBookmarkType(boolean start) {
        // true maps to the start bookmark and false to the stop bookmark.
        return start ? BookmarkType.RECORD_MONITORS_START :
            BookmarkType.RECORD_MONITORS_STOP;
    }

    @Override
    protected Icon getStartIcon() {
        return START_ICON;
    }

    @Override
    protected Icon getStartLargeIcon() {
        return START_LARGE_ICON;
    }

    @Override
    protected Icon getStopIcon() {
        return STOP_ICON;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return STOP_LARGE_ICON;
    }

    @Override
    protected String getRecordLabel() {
        return MonitorMessages.getMessage("record.monitors.label");
    }

    @Override
    public String getStartActionText() {
        return MonitorMessages.getMessage("record.monitors.action");
    }

    @Override
    protected String getStartToolbarText() {
        return MonitorMessages.getMessage("record.monitors.toolbar");
    }

    @Override
    protected String getStartDescription() {
        return MonitorMessages.getMessage("record.monitors.description");
    }

    @Override
    public String getStopActionText() {
        return MonitorMessages.getMessage("stop.monitors.action");
    }

    @Override
    protected String getStopToolbarText() {
        return MonitorMessages.getMessage("stop.monitors.toolbar");
    }

    @Override
    protected String getStopDescription() {
        return MonitorMessages.getMessage("stop.monitors.description");
    }

    public void onMonitorEvent(StatusEvent event) {
        // Ignores events from other recording contexts. Matching events pass both the
        // monitor-recording flag and the recording-enabled flag to the base class.
        if (event.matchesContext(getMainFrame().getViewManager().getView(EventsTab.class).getRecordingContext())) {
            updateRecordingState(event.isMonitorRecording(), event.isRecordingEnabled());
        }
    }
}
