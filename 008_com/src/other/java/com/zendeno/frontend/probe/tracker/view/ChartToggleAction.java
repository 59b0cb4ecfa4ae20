/*
 * Toolbar action that starts and stops recording for the probe tracker chart. The inherited
 * target-record action performs the toggle itself. Before recording starts, the action asks the
 * tracker view to set up a new tracking, and it forwards each reported toggle back to that view.
 * The rest of the class supplies the record and stop icons and the display names.
 */
package com.zendeno.frontend.probe.tracker.view;

import com.zendeno.core.model.RecordingRequest;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.recording.TargetRecordAction;
import com.welneria.framework.gui.BaseFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ChartToggleAction extends TargetRecordAction {

    private static final Icon RECORD_ICON_SMALL = GuiHelper.loadIcon("record_chart_16.png");
    private static final Icon RECORD_ICON_LARGE = GuiHelper.loadIcon("record_chart_24.png");
    private static final Icon STOP_ICON_SMALL = GuiHelper.loadIcon("stop_chart_16.png");
    private static final Icon STOP_ICON_LARGE = GuiHelper.loadIcon("stop_chart_24.png");

    /**
     * The tracker view this action drives. It supplies the window passed to the superclass and
     * receives the toggles reported through onRecordingToggled.
     */
    private ProbeTrackerView controller;

    public ChartToggleAction(ProbeTrackerView controller) {
        super(controller.getWindow());
        this.controller = controller;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Starting from idle first requires startNewTracking to succeed, and a false result means
        // nothing toggles. Stopping a running recording skips this check and goes straight to the
        // superclass.
        if (!isRecording() && !controller.startNewTracking()) {
            return;
        } else {
            super.actionPerformed(e);
        }
    }

    @Override
    protected void onRecordingToggled(boolean isRecording, BaseFrame owner) {
        // Passes the new recording state to the view so it can update itself.
        controller.onRecordingChanged(isRecording);
    }

    @Override
    protected RecordingRequest createRecordingRequest(boolean isRecording) {
        return null;
    }

    @Override
    protected Icon getIdleSmallIcon() {
        return RECORD_ICON_SMALL;
    }

    @Override
    protected Icon getIdleLargeIcon() {
        return RECORD_ICON_LARGE;
    }

    @Override
    protected Icon getActiveSmallIcon() {
        // The active icons show a stop symbol, and the idle icons show a record symbol.
        return STOP_ICON_SMALL;
    }

    @Override
    protected Icon getActiveLargeIcon() {
        return STOP_ICON_LARGE;
    }

    @Override
    protected String getTargetName() {
        return "probe tracker data";
    }

    @Override
    protected String getTargetShortName() {
        return "Tracker";
    }
}
