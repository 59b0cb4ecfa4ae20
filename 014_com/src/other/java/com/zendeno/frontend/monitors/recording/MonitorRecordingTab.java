/*
 * Recording toggle for monitor events. It supplies RecordAction with icons, the name "monitors"
 * and the on and off state strings. A toggle passes the flag to the controller's
 * setRecordMonitors, and getCommand picks the start or stop bookmark type matching the new state.
 */
package com.zendeno.frontend.monitors.recording;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;

import javax.swing.Icon;

public class MonitorRecordingTab extends RecordAction {
    /**
     * Loaded once at class initialisation and shared by every instance; the _16 icons back the
     * small getters and the _24 icons the large ones.
     */
    private final static Icon MONITORS_ICON = IconLoader.loadImage("monitors_16.png");
    private final static Icon START_ICON_16 = IconLoader.loadImage("monitors_start_16.png");
    private final static Icon START_ICON_24 = IconLoader.loadImage("monitors_start_24.png");
    private final static Icon STOP_ICON_16 = IconLoader.loadImage("monitors_stop_16.png");
    private final static Icon STOP_ICON_24 = IconLoader.loadImage("monitors_stop_24.png");

    public MonitorRecordingTab(SessionFrame frontend) {
        super(frontend);
        putValue("commonIcon", MONITORS_ICON);
        initAppearance();
    }

    @Override
    public String getName() {
        return "monitors";
    }

    @Override
    protected void setRecording(boolean recording, CascadingFrame component) {
        getSessionFrame().getController().setRecordMonitors(recording);
    }

    @Override
    protected BookmarkType getCommand(boolean recording) {
        return recording ?
                BookmarkType.RECORD_MONITORS_START : BookmarkType.RECORD_MONITORS_STOP;
    }

    @Override
    protected Icon getStartSmallIcon() {
        return START_ICON_16;
    }

    @Override
    protected Icon getStartLargeIcon() {
        return START_ICON_24;
    }

    @Override
    protected Icon getStopSmallIcon() {
        return STOP_ICON_16;
    }

    @Override
    protected Icon getStopLargeIcon() {
        return STOP_ICON_24;
    }

    @Override
    protected String applyOffState() {
        return "monitor events";
    }

    @Override
    protected String applyOnState() {
        return "Monitors";
    }

}
