/*
 * Edits which request tracking types the session records and keeps the toolbar action's recording
 * state in line with them. A click shows a tracking types dialog, and on confirmation the chosen
 * types go into the session configuration, which is then saved and pushed to the event bus. The
 * base recording action runs only when the started state derived from the configuration differs
 * from the current one. Registered listeners receive request events through notifyListeners.
 */
package com.zendeno.frontend.recordings;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.core.snapshot.FilterSet;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.TrackingTypesDialog;
import com.zendeno.frontend.toolbar.actions.RecordingAction;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class RequestTrackingAction extends RecordingAction {
    public static final Icon smallIcon = DialogUtil.loadIcon("request_tracking_16.png");
    private static final Icon recordIcon = DialogUtil.loadIcon("request_tracking_record_16.png");
    private static final Icon recordLargeIcon = DialogUtil.loadIcon("request_tracking_record_24.png");
    private static final Icon editIcon = DialogUtil.loadIcon("request_tracking_edit_16.png");
    private static final Icon editLargeIcon = DialogUtil.loadIcon("request_tracking_edit_24.png");

    /**
     * Created on the first click and then reused for later openings.
     */
    private TrackingTypesDialog dialog;
    /**
     * Because this is a HashSet, adding the same listener twice registers it once, and
     * notification order is not defined.
     */
    private Set<RequestTrackingListener> listeners = new HashSet<>();

    public RequestTrackingAction(FrontendContext frame) {
        super(frame);
        putValue("commonName", FrontendMessages.getMessage("request.tracking.action"));
        putValue("commonIcon", smallIcon);

        init();
    }

    public void addListener(RequestTrackingListener requestTrackingListener) {
        listeners.add(requestTrackingListener);
    }

    public void removeListener(RequestTrackingListener requestTrackingListener) {
        listeners.remove(requestTrackingListener);
    }

    @Override
    public String getTitle() {
        return "tracking";
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    protected Icon getStartIcon() {
        return recordIcon;
    }

    @Override
    protected Icon getLargeIcon() {
        return recordLargeIcon;
    }

    /**
     * Returns the edit icon, like getRecordingLargeIcon, while the start hooks return the record
     * icons.
     */
    @Override
    protected Icon getIconSize() {
        return editIcon;
    }

    @Override
    protected Icon getRecordingLargeIcon() {
        return editLargeIcon;
    }

    @Override
    protected BookmarkType createCommand(boolean recording) {
        // No bookmark is created for this action, and null is returned whatever the recording
        // flag.
        return null;
    }

    @Override
    public String getStartTitle() {
        return FrontendMessages.getMessage("start.request.tracking.action");
    }

    @Override
    protected String getStartToolbarText() {
        return FrontendMessages.getMessage("start.request.tracking.toolbar");
    }

    @Override
    protected String getStartDescription() {
        return FrontendMessages.getMessage("start.request.tracking.description");
    }

    @Override
    public String getStopTitle() {
        return FrontendMessages.getMessage("change.request.tracking.action");
    }

    @Override
    protected String getStopToolbarText() {
        return FrontendMessages.getMessage("change.request.tracking.toolbar");
    }

    @Override
    protected String getStopDescription() {
        return FrontendMessages.getMessage("change.request.tracking.description");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        FrontendContext frame = getFrontend();
        SessionConfig2 sessionConf = frame.getSessionConf();

        if (dialog == null) {
            dialog = new TrackingTypesDialog(frame.getWindow());
        }

        // If tracking cannot be enabled for this configuration, the dialog is not shown at all.
        if (!dialog.checkTrackingEnabled(sessionConf, frame.getWindow())) return;

        // Seeds the dialog with the current types so that a cancel leaves nothing to undo.
        dialog.setSelectedTypes(sessionConf.getTrackingTypes());
        dialog.setVisible(true);
        if (dialog.isCancelled()) return;

        // Called before the configuration changes, so the panel still sees the old settings.
        frame.getSessionPanel().prepareSettingsChange();

        sessionConf.setTrackingTypes(dialog.getSelectedTypes());

        ConfigManager.getInstance().saveAsync();

        // For example, with instrumentation and one type selected the desired state is started, so
        // the base action runs if the action is not recording and is skipped if it already is.
        if (showStartedState() != isRecording()) {
            super.actionPerformed(e);
        }
        // Runs on every confirmed change, whether or not the recording state changed.
        frame.getEventBus().updateRequestTracking();

        // Checked against the types just chosen, where a remote type under any recording type
        // other than instrumentation only triggers a warning and the types are still kept.
        if (dialog.getSelectedTypes().stream().anyMatch(TrackingType::isRemote) &&
                sessionConf.getRecordingType() != MethodCallRecordingType.INSTRUMENTATION) {
            DialogUtil.showMessage(frame.getWindow(), FrontendMessages.getMessage("request.tracking.not.in.effect.alert"),
                    FrontendMessages.getText("request.tracking.not.in.effect.message",
                            "Unlike async tracking, remote request tracking requires instrumentation. When sampling is active, you can\n" +
                                    "change remote request tracking settings, but they will not have any effect until\n" +
                                    "you switch to instrumentation."),
                    JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Sets the recording flag to the state derived from the configuration, which may be the
     * started state.
     */
    public void showStoppedState() {
        setRecording(showStartedState());
    }

    private boolean showStartedState() {
        SessionConfig2 sessionConf = getFrontend().getSessionConf();
        // True only with instrumentation and at least one tracking type, so sampling with types,
        // or instrumentation with none, gives false.
        return sessionConf.getRecordingType() == MethodCallRecordingType.INSTRUMENTATION && sessionConf.getTrackingTypes().size() > 0;
    }

    @Override
    protected void onRecordingChanged(boolean recording) {
    }

    public void notifyListeners(FilterSet filterSet) {
        // The set is iterated directly, so onRequestEvent must not add or remove listeners.
        for (RequestTrackingListener listener : listeners) {
            listener.onRequestEvent(filterSet);
        }
    }

    public interface RequestTrackingListener {
        void onRequestEvent(FilterSet filterSet);
    }
}
