/*
 * Toolbar toggle for request tracking whose shown state is derived from the session configuration.
 * A click opens a dialog for the tracking modes and stores the chosen modes in the session. It
 * then saves the config, flips the inherited recording state only when it no longer matches the
 * configuration, and reapplies profiling settings. The idle icons are the record icons and the
 * recording icons are the edit icons, so an active tracker shows a "Change" button.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.frontend.ui.recording.ToggleRecordingAction;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class RequestTrackingAction extends ToggleRecordingAction {
    public static final Icon requestTrackingIcon = FrontendUtil.loadImage("request_tracking_16.png");
    private static final Icon recordSmallIcon = FrontendUtil.loadImage("request_tracking_record_16.png");
    private static final Icon recordLargeIcon = FrontendUtil.loadImage("request_tracking_record_24.png");
    private static final Icon editSmallIcon = FrontendUtil.loadImage("request_tracking_edit_16.png");
    private static final Icon editLargeIcon = FrontendUtil.loadImage("request_tracking_edit_24.png");
    /**
     * Created on the first click and reused, so its parent is the owner's window at that first
     * click.
     */
    private RequestTrackingDialog trackingDialog;

    public RequestTrackingAction(FrontendFrame frontend) {
        super(frontend);
        putValue("commonName", "Request tracking");
        putValue("commonIcon", requestTrackingIcon);
        initState();
    }

    @Override
    public String getLabel() {
        return "tracking";
    }

    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
    }

    @Override
    protected Icon getSmallIcon() {
        return recordSmallIcon;
    }

    @Override
    protected Icon getLargeIcon() {
        return recordLargeIcon;
    }

    @Override
    protected Icon getRecordingSmallIcon() {
        return editSmallIcon;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return editLargeIcon;
    }

    @Override
    protected BookmarkType createCommand(boolean enable) {
        return null;
    }

    @Override
    protected String getIdleName() {
        return "Start Request Tracking";
    }

    @Override
    protected String[] getIdleToolbarText() {
        return new String[]{"Start", "Tracking"};
    }

    @Override
    protected String getIdleTooltip() {
        return "Start request tracking";
    }

    @Override
    protected String getRecordingName() {
        return "Change Request Tracking";
    }

    @Override
    protected String[] getRecordingToolbarText() {
        return new String[]{"Change", "Tracking"};
    }

    @Override
    protected String getRecordingTooltip() {
        return "Change request tracking";
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        FrontendFrame frontend = getOwner();
        Session sessionConfig2 = frontend.getSession2();
        if (this.trackingDialog == null) {
            this.trackingDialog = new RequestTrackingDialog(frontend.getWindowHandle());
        }
        // checkEnabled gets the session and the parent window and decides whether the dialog may
        // open; when it returns false nothing changes.
        if (this.trackingDialog.checkEnabled(sessionConfig2, frontend.getWindowHandle())) {
            // The dialog is preloaded with the stored tracking options, so it opens showing the
            // current selection.
            this.trackingDialog.setSelected(sessionConfig2.getTrackingOptions());
            this.trackingDialog.setVisible(true);
            // The selected modes are stored and saved, and the state updated, only when
            // isConfirmed() returns false.
            if (!this.trackingDialog.isConfirmed()) {
                sessionConfig2.setTrackingOptions(this.trackingDialog.getSelectedModes());
                ConfigStore.getInstance().saveDefault();
                // super.actionPerformed toggles the inherited state, so it is called only on a
                // mismatch. For example, instrumentation with two modes chosen derives true, and
                // if the toggle was not recording, it turns on.
                if (showRecordingState() != isRecording()) {
                    super.actionPerformed(actionEvent);
                }
                // Applied after the save, so the running session picks up the new settings (the
                // frame syncs the config and offers to apply them now or at the next start).
                frontend.applyProfilingSettings(frontend.getWindowHandle(), true);
                // The modes stay stored under sampling; the message only tells the user they have
                // no effect until instrumentation is used.
                if (sessionConfig2.getInstrumentationType() == RecordingType.SAMPLING) {
                    FrontendUtil.showMessage(frontend.getWindowHandle(), "Request tracking requires instrumentation. When sampling is active, you can\nchange request tracking settings, but they will not have any effect until\nyou switch to instrumentation.", 2);
                }
            }
        }
    }

    public void showIdleState() {
        // Syncs the toggle with the configuration without opening the dialog; under sampling this
        // always sets false, whatever modes are stored.
        setRecording(showRecordingState());
    }

    private boolean showRecordingState() {
        Session sessionConfig2 = getOwner().getSession2();
        // True only when the type is not SAMPLING and at least one tracking option is set;
        // sampling with two modes, or instrumentation with none, both give false.
        return sessionConfig2.getInstrumentationType() != RecordingType.SAMPLING && sessionConfig2.getTrackingOptions().size() > 0;
    }

    @Override
    protected void onRecordingChanged(boolean recording, AppFrame frame) {
    }
}
