/*
 * Base toggle action for starting and stopping a recording; subclasses supply icons, texts, the
 * request type and the reaction to a toggle. A click flips the flag through setRecording, which
 * fires "recording" and swaps idle and active appearance, then fires "record". It then adds a
 * bookmark at the session's current time if a request is returned, calls onRecordingToggled with
 * the enclosing frame and refreshes the session view. updateRecordingState applies state reported
 * from elsewhere, inside a Runnable given to runOnEventThread.
 */
package com.zendeno.frontend.recording;

import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.Bookmark;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.SessionViewPanel;
import com.welneria.framework.gui.BaseAction;
import com.welneria.framework.gui.BaseFrame;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public abstract class RecordAction extends BaseAction
{
  public static final String RECORD_PROPERTY = "record";
  public static final String RECORDING_PROPERTY = "recording";
  /**
   * Set on every switch to recording and cleared only by resetStarted, so it tells whether
   * recording happened since the last reset.
   */
  private boolean started;
  private boolean recording;
  private MainWindow context;

  public RecordAction(MainWindow context)
  {
    this.context = context;
    // The constructor calls the abstract getters, so subclass implementations run before the
    // subclass's own fields are initialised.
    applyIdleAppearance();
    setEnabled(false);
  }

  protected abstract Icon getIdleSmallIcon();

  protected abstract Icon getIdleLargeIcon();

  protected abstract Icon getActiveSmallIcon();

  protected abstract Icon getActiveLargeIcon();

  protected abstract void onRecordingToggled(boolean recording,
                                             BaseFrame ancestor);

  protected abstract BookmarkType createRecordingRequest(boolean recording);

  protected abstract String getIdleName();

  protected abstract String[] getIdleToolbarText();

  protected abstract String getIdleTooltip();

  protected abstract String getActiveName();

  protected abstract String[] getActiveToolbarText();

  protected abstract String getActiveTooltip();

  public void resetStarted()
  {
    this.started = false;
  }

  protected MainWindow getContext()
  {
    return context;
  }

  @Override
  public synchronized void actionPerformed(ActionEvent e)
  {
    // The flag is flipped first, so from here on recording holds the new state and !recording the
    // old one.
    setRecording(!recording);

    firePropertyChange(RECORD_PROPERTY, toBoolean(!recording), toBoolean(recording));

    SessionViewPanel sessionViewPanel = context.getSessionView();
    BookmarkType recordingRequest = createRecordingRequest(recording);
    if (recordingRequest != null)
    {
      // getLabel returns null unless overridden, so by default the bookmark has no label.
      Bookmark requestTreeNode = new Bookmark(recordingRequest, sessionViewPanel.getCurrentTime(), getLabel(recording));
      sessionViewPanel.addItem(requestTreeNode, sessionViewPanel);
    }

    // The event source must be a JComponent; the ancestor is null if the component is not inside a
    // BaseFrame.
    BaseFrame ancestor = (BaseFrame) SwingUtilities.getAncestorOfClass(BaseFrame.class, (JComponent) e.getSource());
    onRecordingToggled(recording, ancestor);
    sessionViewPanel.refreshView();
  }

  protected String getLabel(boolean recording)
  {
    return null;
  }

  public synchronized void updateRecordingState(final boolean active, final boolean notify)
  {
    // active and notify are final because the anonymous Runnable captures them.
    GuiHelper.runOnEventThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (recording == active)
        {
          // state is unchanged, but listeners may still be told that recording has stopped
          if (!active && notify)
          {
            // Swing drops a change event whose old and new values are equal, so a false-to-true
            // event is followed by true-to-false, ending on false for listeners that react to a
            // stop.
            firePropertyChange(RECORD_PROPERTY, Boolean.FALSE, Boolean.TRUE);
            firePropertyChange(RECORD_PROPERTY, Boolean.TRUE, Boolean.FALSE);
          }
          return;
        }

        boolean oldValue = recording;
        setRecording(active);
        // Unlike actionPerformed, this path adds no bookmark and does not call onRecordingToggled;
        // it only notifies and refreshes the main window.
        firePropertyChange(RECORD_PROPERTY, toBoolean(oldValue), toBoolean(active));
        getContext().refresh();
      }
    });
  }

  public void setRecording(boolean recording)
  {
    boolean old = this.recording;
    this.recording = recording;
    // The "recording" event fires before the appearance is swapped.
    firePropertyChange(RECORDING_PROPERTY, toBoolean(old), toBoolean(recording));
    if (recording)
    {
      // Nothing here clears started, so stopping leaves it true.
      this.started = true;
      applyActiveAppearance();
    }
    else
    {
      applyIdleAppearance();
    }
  }

  public boolean isRecording()
  {
    return recording;
  }

  public boolean hasStarted()
  {
    return started;
  }

  private void applyIdleAppearance()
  {
    putValue(NAME, getIdleName());
    putValue("toolbarText", getIdleToolbarText());
    putValue(SMALL_ICON, getIdleSmallIcon());
    putValue("largeIcon", getIdleLargeIcon());
    putValue(SHORT_DESCRIPTION, getIdleTooltip());
  }

  private void applyActiveAppearance()
  {
    putValue(NAME, getActiveName());
    putValue("toolbarText", getActiveToolbarText());
    putValue(SMALL_ICON, getActiveSmallIcon());
    putValue("largeIcon", getActiveLargeIcon());
    putValue(SHORT_DESCRIPTION, getActiveTooltip());
  }
}
