/*
 * Base for a toolbar action that switches one recording on or off. Subclasses provide the key,
 * icons, texts, the command to send and a state-change hook. State can change two ways.
 * actionPerformed flips it and sends the subclass command. syncState adopts a state reported from
 * elsewhere without sending one. Both go through applyRecording, which fires the recording
 * property, swaps the appearance and asks the recording manager to sync.
 */
package com.zendeno.frontend.view.common.recording;

import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.ToolBarHost;
import com.zendeno.core.dump.ActionRequest;
import com.zendeno.core.dump.Command;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.SessionController;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public abstract class RecordingAction extends ToolBarHost {

    /**
     * recordProperty is fired by actionPerformed and syncState after a change; recordingProperty
     * is fired by applyRecording on every call and is what RecordingManager listens to.
     */
    public static final String recordProperty = "record";
    public static final String recordingProperty = "recording";

    public static final String commonIconProperty = "commonIcon";
    public static final String commonNameProperty = "commonName";



    /**
     * Becomes true the first time recording is switched on and stays so until clearStarted;
     * recording holds the current on or off state.
     */
    private boolean started;
    private boolean recording;
    private MainFrame frontend;

    public RecordingAction(MainFrame frontend) {
        this.frontend = frontend;
    }

    public abstract String getKey();

    protected abstract Icon getIdleSmallIcon();

    protected abstract Icon getIdleLargeIcon();

    protected abstract Icon getActiveSmallIcon();

    protected abstract Icon getActiveLargeIcon();

    protected abstract void onStateChanged(boolean enabled);

    protected abstract Command createCommand(boolean enabled);



    public abstract String getOffName();

    protected abstract String getOffTitle();

    protected abstract String getOffTooltip();

    public abstract String getOnName();

    protected abstract String getOnTitle();

    protected abstract String getOnTooltip();

    /**
     * Shows the off appearance and disables the action but leaves the recording and started flags
     * untouched.
     */
    protected void resetToOff() {
        applyOffAppearance();
        setEnabled(false);
    }

    public void clearStarted() {
        started = false;
    }

    protected MainFrame getFrontend() {
        return frontend;
    }

    @Override
    public synchronized void actionPerformed(ActionEvent ignored) {
        // The flag is flipped first, so the record event below reports the previous state as old
        // value and the new state as new value.
        applyRecording(!recording);
        firePropertyChange(recordProperty, stateValue(!recording), stateValue(recording));
        SessionController sessionController = frontend.getSessionController();
        // createCommand gets the new state; a null command skips the request, but onStateChanged
        // and refreshState still run.
        Command command = createCommand(recording);
        if (command != null) {
            sessionController.send(new ActionRequest(command, sessionController.getRequestContext(), getProbeData(recording)), sessionController);
        }
        onStateChanged(recording);
        sessionController.refreshState();
    }

    protected String getProbeData(boolean recording) {
        return null;
    }

    public synchronized void syncState(boolean enabled, boolean protocolRestart) {
        ComponentBinder.bind(() -> {
            if (recording == enabled) {
                // State already matches: after a protocol restart that leaves recording off, a
                // true-then-false pair is fired so record listeners still see activity.
                if (!enabled && protocolRestart) {
                    firePropertyChange(recordProperty, Boolean.FALSE, Boolean.TRUE);
                    firePropertyChange(recordProperty, Boolean.TRUE, Boolean.FALSE);
                }
                return;
            }
            boolean prevRecording = recording;
            applyRecording(enabled);
            firePropertyChange(recordProperty, stateValue(prevRecording), stateValue(enabled));
            onStateChanged(enabled);
            getFrontend().clearUi();
        });
    }

    /**
     * started is set only on enabling, never cleared here; syncRecordings does nothing while the
     * manager is batching changes.
     */
    public void applyRecording(boolean enabled) {
        boolean prevRecording = recording;
        this.recording = enabled;
        firePropertyChange(recordingProperty, stateValue(prevRecording), stateValue(enabled));
        if (enabled) {
            started = true;
            applyOnAppearance();
        } else {
            applyOffAppearance();
        }
        this.frontend.getRecordingManager().syncRecordings();
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean hasStarted() {
        return started;
    }


    /**
     * The name becomes the title, getOffTitle becomes the tooltip, and getOffTooltip becomes the
     * Action short description; applyOnAppearance mirrors this for the on state.
     */
    private void applyOffAppearance() {
        setTitle(getOffName());
        putValue(Action.SMALL_ICON, getIdleSmallIcon());
        putValue("largeIcon", getIdleLargeIcon());
        putValue(Action.SHORT_DESCRIPTION, getOffTooltip());
        setTooltip(getOffTitle());
    }

    private void applyOnAppearance() {
        setTitle(getOnName());
        putValue(Action.SMALL_ICON, getActiveSmallIcon());
        putValue("largeIcon", getActiveLargeIcon());
        putValue(Action.SHORT_DESCRIPTION, getOnTooltip());
        setTooltip(getOnTitle());
    }
}
