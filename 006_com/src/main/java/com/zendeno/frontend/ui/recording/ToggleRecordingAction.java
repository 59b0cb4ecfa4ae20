/*
 * Base for toolbar actions that start and stop a recording. Subclasses supply icons, texts and the
 * bookmark type; this class keeps the recording and started flags, swaps the action's display
 * values on each change, fires RECORDING on every setRecording and RECORD on user toggles. A click
 * through actionPerformed adds a bookmark to the session view and notifies the subclass, while
 * setRecordingAsync applies an outside state change through RecordingStateUpdater without a
 * bookmark. The constructor does not call initState, so the idle appearance and disabled state
 * appear only once it runs.
 */
package com.zendeno.frontend.ui.recording;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.SnapshotView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class ToggleRecordingAction extends ToolbarAction {

  public static final String RECORD_PROPERTY = "record";
  public static final String RECORDING_PROPERTY = "recording";

  public static final String COMMON_ICON_KEY = "commonIcon";
  public static final String COMMON_NAME_KEY = "commonName";

  /**
   * Set when recording turns on and cleared only by resetStarted, so it tells whether recording
   * has happened since the last reset.
   */
  private boolean started;
  /**
   * Package-visible so RecordingStateUpdater can compare it with the requested state.
   */
  boolean recording;

  private FrontendFrame owner;

  public ToggleRecordingAction(FrontendFrame owner) {
    this.owner = owner;
  }

  public abstract String getLabel();

  protected abstract Icon getSmallIcon();

  protected abstract Icon getLargeIcon();

  protected abstract Icon getRecordingSmallIcon();

  protected abstract Icon getRecordingLargeIcon();

  protected abstract void onRecordingChanged(boolean recording, AppFrame frame);

  protected abstract BookmarkType createCommand(boolean recording);

  protected abstract String getIdleName();

  protected abstract String[] getIdleToolbarText();

  protected abstract String getIdleTooltip();

  protected abstract String getRecordingName();

  protected abstract String[] getRecordingToolbarText();

  protected abstract String getRecordingTooltip();

  protected void initState() {
    showIdleState();
    setEnabled(false);
  }

  public void resetStarted() {
    started = false;
  }

  protected FrontendFrame getOwner() {
    return owner;
  }

  @Override
  public synchronized void actionPerformed(ActionEvent ae) {
    // setRecording flips the flag, fires RECORDING and swaps the display before RECORD fires; the
    // RECORD old value is the negation of the new state.
    setRecording(!recording);
    firePropertyChange(RECORD_PROPERTY, toBoolean(!recording),
                       toBoolean(recording));
    SnapshotView view = owner.getSessionView();
    // A null bookmark type means this toggle adds no bookmark.
    BookmarkType bookmarkType = createCommand(recording);
    if (bookmarkType != null) {
      // The bookmark is stamped with the view's current time and the optional argument from
      // getCommandArg.
      Bookmark cmd = new Bookmark(bookmarkType, view.getCurrentTime(), getCommandArg(recording));
      view.addRecord(cmd, view);
    }
    // The event source must be a JComponent; frame is its enclosing AppFrame, or null if none
    // encloses it.
    AppFrame frame = (AppFrame) SwingUtilities.getAncestorOfClass(AppFrame.class, (JComponent) ae.getSource());
    onRecordingChanged(recording, frame);
    view.refreshNavigator();
  }

  /**
   * Fires RECORD for RecordingStateUpdater, which cannot reach the protected firer.
   */
  void fireRecordChange(boolean oldRecording, boolean newRecording) {
    firePropertyChange(RECORD_PROPERTY, toBoolean(oldRecording), toBoolean(newRecording));
  }

  protected String getCommandArg(boolean recording) {
    return null;
  }

  /**
   * The state and its events change when FrontendUtil.invokeSafely runs the updater, not in this
   * method itself.
   */
  public synchronized void setRecordingAsync(boolean recording, boolean firePropertyChange) {
    FrontendUtil.invokeSafely(new RecordingStateUpdater(this, recording, firePropertyChange));
  }

  public void setRecording(boolean recording) {
    boolean oldRecording = this.recording;
    this.recording = recording;
    firePropertyChange(RECORDING_PROPERTY, toBoolean(oldRecording),
                       toBoolean(recording));
    // started is set only when recording turns on; turning it off leaves started true.
    if (recording) {
      started = true;
      showRecordingState();
    } else {
      showIdleState();
    }
  }

  public boolean isRecording() {
    return recording;
  }

  public boolean hasStarted() {
    return started;
  }

  /**
   * Both show methods write the same five keys, so a key added to one state must also be set in
   * the other.
   */
  private void showIdleState() {
    putValue(Action.NAME, getIdleName());
    putValue("toolbarText", getIdleToolbarText());
    putValue(Action.SMALL_ICON, getSmallIcon());
    putValue("largeIcon", getLargeIcon());
    putValue(Action.SHORT_DESCRIPTION, getIdleTooltip());
  }

  private void showRecordingState() {
    putValue(Action.NAME, getRecordingName());
    putValue("toolbarText", getRecordingToolbarText());
    putValue(Action.SMALL_ICON, getRecordingSmallIcon());
    putValue("largeIcon", getRecordingLargeIcon());
    putValue(Action.SHORT_DESCRIPTION, getRecordingTooltip());
  }

}
