/*
 * Record toggle for the class tracker view, built on AbstractRecordAction. Starting a recording
 * first opens the view's options editor, and the toggle goes ahead only if that editor reports
 * success. Each state change is passed to the view through setRecording. No bookmark type is given
 * for either state.
 */
package com.zendeno.frontend.memory.controls;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.views.memory.classtracker.ClassTrackerView;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClassTrackerRecordAction extends AbstractRecordAction {

    private static final Icon RECORD_ICON_16 = FrontendUtil.loadImage("record_chart_16.png"),
            RECORD_ICON_24 = FrontendUtil.loadImage("record_chart_24.png"),
            STOP_ICON_16 = FrontendUtil.loadImage("stop_chart_16.png"),
            STOP_ICON_24 = FrontendUtil.loadImage("stop_chart_24.png");

    private ClassTrackerView owner;

    public ClassTrackerRecordAction(ClassTrackerView owner) {
        // The view's session is cast to FrontendFrame for the superclass, so this constructor
        // needs a view whose session is a FrontendFrame.
        super((FrontendFrame) owner.getSession());
        this.owner = owner;
        initState();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The options editor is only consulted when starting. If recording is off and editOptions
        // returns false, the toggle is skipped completely. When stopping, the first condition is
        // false and the superclass toggles directly.
        if (!isRecording() && !owner.editOptions()) return;
        super.actionPerformed(e);
    }

    @Override
    protected void onRecordingChanged(boolean currentState, AppFrame parent) {
        // The view holds the recording state that the class tracker uses; this action only
        // forwards true or false to it.
        owner.setRecording(currentState);
    }

    @Override
    protected BookmarkType createCommand(boolean currentState) {
        // Returns null in both states instead of a BookmarkType.
        return null;
    }

    @Override
    protected Icon getSmallIcon() {
        return RECORD_ICON_16;
    }

    @Override
    protected Icon getLargeIcon() {
        return RECORD_ICON_24;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        return STOP_ICON_16;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return STOP_ICON_24;
    }

    @Override
    public String getLabel() {
        return "classTracker";
    }

    @Override
    protected String getItemName() {
        return "class tracker data";
    }

    @Override
    protected String getToolbarItemName() {
        return "Classes";
    }
}
