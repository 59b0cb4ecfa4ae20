/*
 * Record and stop action for the probe tracker, placed in both the menu and the toolbar of
 * ProbeTrackerView. Starting a recording first runs the owner's add dialog, and a cancelled dialog
 * stops the action before the base class changes state. Changes in recording state are passed back
 * to the owner's setRecording. Icons differ between the idle state and the recording state.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RecordTrackerAction extends AbstractRecordAction {

    private static final Icon recordIcon16 = FrontendUtil.loadImage("record_chart_16.png");
    private static final Icon recordIcon24 = FrontendUtil.loadImage("record_chart_24.png");
    private static final Icon stopIcon16 = FrontendUtil.loadImage("stop_chart_16.png");
    private static final Icon stopIcon24 = FrontendUtil.loadImage("stop_chart_24.png");
    private ProbeTrackerView owner;

    public RecordTrackerAction(final ProbeTrackerView p_owner) {
        super((FrontendFrame) p_owner.getSession());
        owner = p_owner;
        initState();
    }

    @Override
    public void actionPerformed(final ActionEvent p_e) {
        // When starting, an element must be chosen first; while recording, the base class handles
        // the stop directly.
        if (!isRecording()) {
            if (!owner.showAddDialog()) {
                return;
            }
        }
        super.actionPerformed(p_e);
    }

    @Override
    protected void onRecordingChanged(final boolean p_flag, final AppFrame p_owner) {
        // Only a change to true has a visible effect, because ProbeTrackerView.setRecording
        // ignores false.
        owner.setRecording(p_flag);
    }

    @Override
    protected BookmarkType createCommand(final boolean p_flag) {
        // No command is supplied for either state.
        return null;
    }

    @Override
    protected Icon getSmallIcon() {
        return recordIcon16;
    }

    @Override
    protected Icon getLargeIcon() {
        return recordIcon24;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        return stopIcon16;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return stopIcon24;
    }

    @Override
    public String getLabel() {
        // The label is the probe name plus "_tracker"; a probe named X gives "X_tracker".
        return owner.getContext().getNode().getName() + "_tracker";
    }

    @Override
    protected String getItemName() {
        return "probe tracker data";
    }

    @Override
    protected String getToolbarItemName() {
        return "Tracker";
    }
}
