/*
 * Toolbar and menu action that switches probe tracker recording on and off for one TrackerView,
 * building on RecordAction for the toggle itself. Starting a recording first requires the view's
 * element selection to succeed. State changes are forwarded to the view's onRecordingChanged, and
 * the action supplies its own record and stop icons in two sizes.
 */
package com.zendeno.frontend.tracking;

import com.welneria.framework.gui.CascadingFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.viewselector.toolbar.RecordAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RecordToggleAction extends RecordAction {

    private TrackerView view;

    private static final Icon RECORD_ICON_SMALL = IconLoader.loadImage("record_chart_16.png");
    private static final Icon RECORD_ICON_LARGE = IconLoader.loadImage("record_chart_24.png");
    private static final Icon STOP_ICON_SMALL = IconLoader.loadImage("stop_chart_16.png");
    private static final Icon STOP_ICON_LARGE = IconLoader.loadImage("stop_chart_24.png");

    public RecordToggleAction(TrackerView view) {
        super((SessionFrame) view.getFrame());

        this.view = view;
        initAction();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // starting a recording first requires selecting the elements to track
        if (!isRecording()) {
            // startRecording returns false when the selection dialog is canceled. Returning here
            // skips the superclass handling, so the recording state stays as it was.
            if (!view.startRecording()) {
                return;
            }
        }

        super.actionPerformed(e);
    }

    @Override
    protected void applyState(boolean enabled, CascadingFrame sessionFrame) {
        view.onRecordingChanged(enabled);
    }

    @Override
    protected BookmarkType createTrackerData(boolean enabled) {
        // No bookmark type is supplied for tracker recording changes.
        return null;
    }

    @Override
    protected Icon getIconOn() {
        return RECORD_ICON_SMALL;
    }

    @Override
    protected Icon getIconOnLarge() {
        return RECORD_ICON_LARGE;
    }

    @Override
    protected Icon getIconOff() {
        return STOP_ICON_SMALL;
    }

    @Override
    protected Icon getIconOffLarge() {
        return STOP_ICON_LARGE;
    }

    @Override
    public String getName() {
        // The name is built from the probe's name, so a probe named jdbc gives jdbc_tracker and
        // each probe gets its own action name.
        return view.getParentView().getProbeContext().getName() + "_tracker";
    }

    @Override
    protected String applyOffState() {
        return "probe tracker data";
    }

    @Override
    protected String applyOnState() {
        return "Tracker";
    }
}
