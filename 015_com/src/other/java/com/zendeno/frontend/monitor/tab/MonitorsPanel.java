/*
 * Recording tab for monitor events. It loads its icons once, registers the common icon and updates
 * its state on construction. It turns recording on and off through the action host's
 * setMonitorRecording, and maps a start or stop request to the matching RecordingCommand.
 */
package com.zendeno.frontend.monitor.tab;

import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.core.data.RecordingCommand;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.views.common.recording.GraphTab;

import javax.swing.Icon;

public class MonitorsPanel extends GraphTab {
    /**
     * The icons load once per class from named resources, shared by all instances.
     */
    private static final Icon MONITORS_ICON = FrontendUtil.loadIcon("monitors_16.png");
    private static final Icon START_ICON = FrontendUtil.loadIcon("monitors_start_16.png");
    private static final Icon START_LARGE_ICON = FrontendUtil.loadIcon("monitors_start_24.png");
    private static final Icon STOP_ICON = FrontendUtil.loadIcon("monitors_stop_16.png");
    private static final Icon STOP_LARGE_ICON = FrontendUtil.loadIcon("monitors_stop_24.png");

    public MonitorsPanel(FrontendContext frontend) {
        super(frontend);
        this.putValue("commonIcon", MONITORS_ICON);
        // State is updated once the common icon is set, so the initial display reflects the
        // current recording state.
        this.updateState();
    }

    @Override
    public String getName() {
        return "monitors";
    }

    @Override
    protected void applyRecording(boolean start, ResourceStrings resourceStrings) {
        // The resource strings are not used; only the start flag reaches the host.
        this.getFrontend().getActionHost().setMonitorRecording(start);
    }

    @Override
    protected RecordingCommand getRecordType(boolean startRecording) {
        // True maps to RECORD_MONITORS_START and false to RECORD_MONITORS_STOP.
        return startRecording ? RecordingCommand.RECORD_MONITORS_START : RecordingCommand.RECORD_MONITORS_STOP;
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
    protected String getEventsLabel() {
        return "monitor events";
    }

    @Override
    protected String getTitle() {
        return "Monitors";
    }
}
