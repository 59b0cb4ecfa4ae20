/*
 * Provides the record and stop action for the probe tracker view. Starting requires the user first
 * to pick a tracking in the view's dialog, and a cancelled dialog leaves the state unchanged. Once
 * the superclass flips the recording state, onRecordingChanged passes it back to the view. The
 * remaining overrides supply record icons for the idle state, stop icons while recording, and the
 * localized labels.
 */
package com.zendeno.frontend.probetracker;

import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RecordTrackerAction extends CommonNamedRecordingAction {

    private static final Icon recordIcon16 = DialogUtil.loadIcon("record_chart_16.png");
    private static final Icon recordIcon24 = DialogUtil.loadIcon("record_chart_24.png");
    private static final Icon stopIcon16 = DialogUtil.loadIcon("stop_chart_16.png");
    private static final Icon stopIcon24 = DialogUtil.loadIcon("stop_chart_24.png");

    private ProbeTrackerView view;

    public RecordTrackerAction(ProbeTrackerView view) {
        super(view.getContext());
        this.view = view;

        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // When not recording, the user must first pick a tracking in the dialog; stopping needs no
        // dialog and goes straight to the superclass.
        if (!isRecording()) {
            if (!view.addTrackingFromDialog()) {
                // canceled by user
                return;
            }
        }

        // The superclass toggles recording only after a tracking has been added.
        super.actionPerformed(e);
    }

    @Override
    protected void onRecordingChanged(boolean recording) {
        // Every change of the recording state is passed to the view, which switches to the chart
        // card when recording is on.
        view.setRecordingEnabled(recording);
    }

    @Override
    protected BookmarkType createCommand(boolean on) {
        return null;
    }

    @Override
    protected Icon getIcon() {
        return recordIcon16;
    }

    @Override
    protected Icon getLargeIcon() {
        return recordIcon24;
    }

    @Override
    protected Icon getRecordingIcon() {
        return stopIcon16;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return stopIcon24;
    }

    @Override
    public String getTitle() {
        // The title is built from the probe name; for example, a probe named "myprobe" gives
        // "myprobe_tracker".
        return view.getHost().getProbeModel().getProbeName() + "_tracker";
    }

    @Override
    protected String getLabel() {
        return ProbeMessages.getString("record.tracker.label");
    }

    @Override
    public String getStartTitle() {
        return ProbeMessages.getString("record.tracker.action");
    }

    @Override
    protected String getStartToolbarText() {
        return ProbeMessages.getString("record.tracker.toolbar");
    }

    @Override
    protected String getStartDescription() {
        return ProbeMessages.getString("record.tracker.description");
    }

    @Override
    public String getStopTitle() {
        return ProbeMessages.getString("stop.tracker.action");
    }

    @Override
    protected String getStopToolbarText() {
        return ProbeMessages.getString("stop.tracker.toolbar");
    }

    @Override
    protected String getStopDescription() {
        return ProbeMessages.getString("stop.tracker.description");
    }
}
