/*
 * Base for toolbar actions that turn a recording on and off. Each toggle changes the flag through
 * setRecording, which fires RECORDING_PROPERTY, swaps the display values between the on and off
 * sets and refreshes the session's details panel; user clicks and setRecordingState also fire
 * RECORD_PROPERTY. A click can add a bookmark at the current time when the subclass supplies a
 * command. initialize must run before the action is shown, since the constructor sets no display
 * values.
 */
package com.zendeno.frontend.viewselector.toolbar;

import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.SessionView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class RecordToggleAction extends ToolbarAction {

    public static final String RECORD_PROPERTY = "record";

    public static final String RECORDING_PROPERTY = "recording";

    public static final String COMMON_ICON_KEY = "commonIcon";

    public static final String COMMON_NAME_KEY = "commonName";

    /**
     * Becomes true on the first switch to recording and stays true until clearRecordedFlag.
     */
    private boolean everRecorded;

    private boolean recording;

    private SessionFrame session;

    public RecordToggleAction(SessionFrame session) {
        this.session = session;
    }

    public abstract String getTitle();

    protected abstract Icon getButtonSize();

    protected abstract Icon getLargeIcon();

    protected abstract Icon getSelectedSmallIcon();

    protected abstract Icon getSelectedLargeIcon();

    protected abstract void onToggled(boolean newState, CascadingFrame parent);

    protected abstract BookmarkType createCommand(boolean newState);

    protected abstract String getOffName();

    protected abstract String[] getOffToolbarText();

    protected abstract String getOffTooltip();

    protected abstract String getOnName();

    protected abstract String[] getOnToolbarText();

    protected abstract String getOnTooltip();

    protected void initialize() {
        applyOffState();
        setEnabled(false);
    }

    public void clearRecordedFlag() {
        everRecorded = false;
    }

    protected SessionFrame getSession() {
        return session;
    }

    @Override
    public synchronized void actionPerformed(ActionEvent evt) {
        setRecording(!recording);
        // Fired after setRecording so listeners see the new state; old and new are the negated and
        // the current flag.
        firePropertyChange(RECORD_PROPERTY, asBoolean(!recording), asBoolean(recording));
        SessionView sessionPanel = session.getMainPanel();
        BookmarkType command = createCommand(recording);
        // A null command means no bookmark; the label comes from getCommandLabel, which is null
        // unless overridden.
        if (command != null)
            sessionPanel.addItem(new Bookmark(command, sessionPanel.getCurrentTime(), getCommandLabel(recording)), sessionPanel);
        // The event source must be a JComponent; the frame is its nearest CascadingFrame ancestor,
        // which onToggled receives.
        CascadingFrame parent = (CascadingFrame) SwingUtilities.getAncestorOfClass(CascadingFrame.class, (JComponent) evt.getSource());
        onToggled(recording, parent);
        sessionPanel.refreshViews();
    }

    protected String getCommandLabel(boolean newState) {
        return null;
    }

    public synchronized void setRecordingState(final boolean newRecordFlag, final boolean isBySessionRestore) {
        // The change runs on the event thread.
        IconLoader.runInEventThread(() -> {
            if (recording == newRecordFlag) {
                // Already off during a session restore: a true and then false pair is fired, so
                // RECORD_PROPERTY listeners still see a switch-off even though the state did not
                // change.
                if (!newRecordFlag && isBySessionRestore) {
                    firePropertyChange(RECORD_PROPERTY, Boolean.FALSE, Boolean.TRUE);
                    firePropertyChange(RECORD_PROPERTY, Boolean.TRUE, Boolean.FALSE);
                }
                return;
            }
            boolean prevRecording = recording;
            setRecording(newRecordFlag);
            firePropertyChange(RECORD_PROPERTY, asBoolean(prevRecording), asBoolean(newRecordFlag));
            // Only an actual change reaches recordingStateChanged.
            getSession().recordingStateChanged();
        });
    }

    public void setRecording(boolean recording) {
        boolean prevRecording = this.recording;
        // No equality check: setting the same value again still re-applies the display values and
        // refreshes the details panel.
        this.recording = recording;
        firePropertyChange(RECORDING_PROPERTY, asBoolean(prevRecording), asBoolean(recording));
        if (recording) {
            everRecorded = true;
            applyOnState();
        } else {
            applyOffState();
        }
        session.getDetailsPanel().refresh();
    }

    public boolean isRecording() {
        return recording;
    }

    public boolean isEverRecorded() {
        return everRecorded;
    }

    private void applyOffState() {
        putValue(Action.NAME, getOffName());
        putValue("toolbarText", getOffToolbarText());
        putValue(Action.SMALL_ICON, getButtonSize());
        putValue("largeIcon", getLargeIcon());
        putValue(Action.SHORT_DESCRIPTION, getOffTooltip());
    }

    private void applyOnState() {
        putValue(Action.NAME, getOnName());
        putValue("toolbarText", getOnToolbarText());
        putValue(Action.SMALL_ICON, getSelectedSmallIcon());
        putValue("largeIcon", getSelectedLargeIcon());
        putValue(Action.SHORT_DESCRIPTION, getOnTooltip());
    }
}
