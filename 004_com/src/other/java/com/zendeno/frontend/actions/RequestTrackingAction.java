/*
 * Request tracking toggle that opens a dialog for editing the session's tracking types instead of
 * flipping a state directly. After a confirmed edit, it stores the types in the session config and
 * saves the app config. It then aligns the toggle with whether tracking is actually in effect and
 * tells the session controller to update. It also warns when a chosen type needs instrumentation
 * the session is not using. The toggle counts as on only when call recording uses instrumentation
 * and at least one type is set, and a listener set lets other code be told about tracking item
 * changes.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.PersistentFrame;
import com.zendeno.backend.App;
import com.zendeno.backend.SessionConfig;
import com.zendeno.core.events.BookmarkType;
import com.zendeno.core.config.model.TrackingItem;
import com.zendeno.core.config.profiling.CallRecordingType;
import com.zendeno.core.config.profiling.RequestTrackingType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.RequestTrackingDialog;
import com.zendeno.frontend.views.toolbar.freeze.RecordToggleAction;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public class RequestTrackingAction extends RecordToggleAction {

    public static final Icon trackingIcon = FrontendUi.loadImage("request_tracking_16.png");

    private static final Icon recordIcon = FrontendUi.loadImage("request_tracking_record_16.png");

    private static final Icon recordLargeIcon = FrontendUi.loadImage("request_tracking_record_24.png");

    private static final Icon editIcon = FrontendUi.loadImage("request_tracking_edit_16.png");

    private static final Icon editLargeIcon = FrontendUi.loadImage("request_tracking_edit_24.png");

    /**
     * Created on first use and reused for every later invocation.
     */
    private RequestTrackingDialog dialog;

    public interface TrackingListener {

        public void onChanged(TrackingItem source);

    }

    /**
     * Because this is a HashSet, adding the same listener twice registers it once, and
     * notification order is not defined.
     */
    private Set<TrackingListener> listeners = new HashSet<>();

    public RequestTrackingAction(MainWindow mainWindow) {
        super(mainWindow);
        putValue("commonName", FrontendMessages.getMessage("request.tracking.action"));
        putValue("commonIcon", trackingIcon);
        initialize();
    }

    public void addListener(TrackingListener listener) {
        listeners.add(listener);
    }

    public void removeListener(TrackingListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String getCommonName() {
        return "tracking";
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * The off state shows the record icons and the start texts. The on state shows the edit icons
     * and the change texts.
     */
    @Override
    protected Icon getOffIcon() {
        return recordIcon;
    }

    @Override
    protected Icon getOffLargeIcon() {
        return recordLargeIcon;
    }

    @Override
    protected Icon getOnIcon() {
        return editIcon;
    }

    @Override
    protected Icon getOnLargeIcon() {
        return editLargeIcon;
    }

    @Override
    protected BookmarkType buildRequest(boolean recording) {
        return null;
    }

    @Override
    public String getOffName() {
        return FrontendMessages.getMessage("start.request.tracking.action");
    }

    @Override
    protected String getOffToolbarText() {
        return FrontendMessages.getMessage("start.request.tracking.toolbar");
    }

    @Override
    protected String getOffDescription() {
        return FrontendMessages.getMessage("start.request.tracking.description");
    }

    @Override
    public String getOnName() {
        return FrontendMessages.getMessage("change.request.tracking.action");
    }

    @Override
    protected String getOnToolbarText() {
        return FrontendMessages.getMessage("change.request.tracking.toolbar");
    }

    @Override
    protected String getOnDescription() {
        return FrontendMessages.getMessage("change.request.tracking.description");
    }

    @Override
    protected void onToggled(boolean recording, PersistentFrame parent) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        MainWindow mainWindow = getSession();
        SessionConfig sessionConf = mainWindow.getSessionConf();
        if (dialog == null) {
            dialog = new RequestTrackingDialog(mainWindow.getParentFrame());
        }
        // Ends the action when the dialog reports that the session config cannot be edited.
        if (!dialog.checkEditable(sessionConf, mainWindow.getParentFrame())) {
            return;
        }

        // The dialog is filled with the current types before it is shown. Its result is read only
        // after isCanceled has been checked.
        dialog.setTrackingTypes(sessionConf.getRequestTrackingTypes());
        dialog.setVisible(true);
        if (dialog.isCanceled()) {
            return;
        }

        mainWindow.getSelectionManager().clearSelection();
        sessionConf.setRequestTrackingTypes(dialog.getTrackingTypes());
        App.getInstance().saveConfig();
        // The inherited toggle handling runs only when the state tracking should be in differs
        // from the recorded one. For example, if the types were empty (off) and one is added under
        // instrumentation, showOnState becomes true while isRecording is false, so it runs.
        if (showOnState() != isRecording()) {
            super.actionPerformed(e);
        }

        // Called after the new types have been stored in the session config.
        mainWindow.getSessionController().updateRequestTracking();

        // Warns only when some chosen type needs instrumentation and the session records calls
        // another way. The types are saved anyway, as the message text explains.
        if (dialog.getTrackingTypes().stream().anyMatch(RequestTrackingType::requiresInstrumentation)) {
            if (sessionConf.getCallRecordingType() != CallRecordingType.INSTRUMENTATION) {
                String message1 = FrontendMessages.getMessage("request.tracking.not.in.effect.alert");
                String message2 = FrontendMessages.getText("request.tracking.not.in.effect.message",
                        "Unlike async tracking, remote request tracking requires instrumentation. When sampling is active, you can\n" +
                        "change remote request tracking settings, but they will not have any effect until\n" +
                        "you switch to instrumentation."
                );
                FrontendUi.showMessage(mainWindow.getParentFrame(), message1, message2, JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Lets outside code resync the toggle after the session config changes elsewhere, using the
     * same rule as actionPerformed.
     */
    public void updateRecordingState() {
        setRecordingState(showOnState());
    }

    /**
     * Returns true only when the call recording type is instrumentation and the type list is
     * non-empty. Any other call recording type, or an empty list, gives false.
     */
    private boolean showOnState() {
        SessionConfig sessionConf = getSession().getSessionConf();
        return sessionConf.getCallRecordingType() == CallRecordingType.INSTRUMENTATION && sessionConf.getRequestTrackingTypes().size() > 0;
    }

    /**
     * Passes the same item to every registered listener, in no defined order.
     */
    public void notifyListeners(TrackingItem source) {
        for (TrackingListener listener : listeners) {
            listener.onChanged(source);
        }
    }
}
