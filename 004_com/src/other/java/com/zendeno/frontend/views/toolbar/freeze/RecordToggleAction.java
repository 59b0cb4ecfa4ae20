/*
 * A toolbar action that toggles a recording state on and off, showing subclass-supplied names,
 * icons, toolbar text and descriptions for each state. A user toggle flips the state, fires
 * recording and record property changes, and may add a bookmark built from the subclass's request
 * at the frame context's current time. It then lets the subclass react with the enclosing frame
 * and notifies the frame context. applyRecordState sets the state from outside, deferred through
 * SwingUtils.runLater, without adding a bookmark or calling onToggled. Every call to
 * setRecordingState also refreshes the session's action manager.
 */
package com.zendeno.frontend.views.toolbar.freeze;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.model.Bookmark;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrameContext;
import com.zendeno.frontend.MainWindow;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class RecordToggleAction extends ToolbarAction
{
  public static final String PROPERTY_RECORD = "record";
  public static final String PROPERTY_RECORDING = "recording";
  public static final String PROPERTY_COMMON_ICON = "commonIcon";
  public static final String PROPERTY_COMMON_NAME = "commonName";

  /**
   * Set whenever recording is switched on and cleared only by clearRecorded, so it stays true
   * after recording stops.
   */
  private boolean hasRecorded;
  private boolean recording;
  private MainWindow session;

  public RecordToggleAction(MainWindow session)
  {
    this.session = session;
  }

  protected abstract void onToggled(boolean enabled, BaseFrame frame);

  protected abstract BookmarkType buildRequest(boolean enabled);

  public abstract String getOffName();

  protected abstract Icon getOffIcon();

  protected abstract Icon getOffLargeIcon();

  protected abstract String getOffToolbarText();
  
  protected abstract String getOffDescription();

  public abstract String getOnName();

  protected abstract Icon getOnIcon();

  protected abstract Icon getOnLargeIcon();

  protected abstract String getOnToolbarText();
  
  protected abstract String getOnDescription();

  public abstract String getCommonName();

  /**
   * The constructor does not call this, so the off-state display is not set until it runs.
   */
  protected void initialize()
  {
    showOffState();
    this.setEnabled(false);
  }

  public void clearRecorded()
  {
    hasRecorded = false;
  }

  protected MainWindow getSession()
  {
    return session;
  }

  @Override
  public synchronized void actionPerformed(ActionEvent e)
  {
    this.setRecordingState(!recording);
    // By now recording holds the new state, so the old value is its negation.
    firePropertyChange(PROPERTY_RECORD, this.toBooleanValue(!recording), this.toBooleanValue(recording));

    FrameContext frameContext = session.getFrameContext();
    BookmarkType request = this.buildRequest(recording);

    // A null request from buildRequest means no bookmark is added for this toggle.
    if (request != null)
    {
      // The bookmark target comes from getRequestTarget, which is null unless a subclass overrides
      // it.
      Bookmark event = new Bookmark(request, frameContext.getTime(), this.getRequestTarget(recording));
      frameContext.addBookmark(event, frameContext);
    }

    // The event source must be a JComponent; frame is null if it lies in no BaseFrame.
    BaseFrame frame = (BaseFrame)SwingUtilities.getAncestorOfClass(BaseFrame.class, (JComponent)e.getSource());

    this.onToggled(recording, frame);
    frameContext.notifyChanged();
  }

  protected String getRequestTarget(boolean enabled)
  {
    return null;
  }
  
  public synchronized void applyRecordState(boolean enabled,  boolean firePropertyChangEdt)
  {
    SwingUtils.runLater(() ->
    {
    // The comparison runs inside the deferred task, so it sees the state at the time the task
    // runs.
    if (this.recording != enabled)
    {
      boolean wasRecording = recording;

      this.setRecordingState(enabled);
      firePropertyChange(PROPERTY_RECORD, this.toBooleanValue(wasRecording), this.toBooleanValue(enabled));
      this.getSession().updateRecordingState();
    }
    else
    if (!enabled && firePropertyChangEdt)
    {
      // notify listeners of the stopped state again
      firePropertyChange(PROPERTY_RECORD, Boolean.FALSE, Boolean.TRUE);
      firePropertyChange(PROPERTY_RECORD, Boolean.TRUE, Boolean.FALSE);
    }
    });
  }

  public void setRecordingState(boolean recording)
  {
    boolean wasRecording = this.recording;

    this.recording = recording;

    // Listeners hear of the recording change before the name, icons and toolbar text switch.
    firePropertyChange(PROPERTY_RECORDING, this.toBooleanValue(wasRecording), this.toBooleanValue(recording));

    if (recording)
    {
      hasRecorded = true;
      showOnState();
    }
    else
    {
      showOffState();
    }

    session.getActionManager().updateActions();
  }

  public boolean isRecording()
  {
    return recording;
  }

  public boolean isRecorded()
  {
    return hasRecorded;
  }

  private void showOffState()
  {
    putValue(AbstractAction.NAME, this.getOffName());
    putValue(AbstractAction.SMALL_ICON, this.getOffIcon());
    putValue("largeIcon", this.getOffLargeIcon());
    putValue(AbstractAction.SHORT_DESCRIPTION, this.getOffDescription());

    this.setToolbarText(this.getOffToolbarText());
  }

  private void showOnState()
  {
    putValue(AbstractAction.NAME, this.getOnName());
    putValue(AbstractAction.SMALL_ICON, getOnIcon());
    putValue("largeIcon", getOnLargeIcon());
    putValue(AbstractAction.SHORT_DESCRIPTION, this.getOnDescription());

    this.setToolbarText(this.getOnToolbarText());
  }
}
