/*
 * Start/stop recording toggle for a class tracker view, built on the shared named-recording
 * action. This class supplies icons, texts and a title key, while the base class holds the
 * recording state. A click that would start recording first asks the view to confirm, and each
 * state change is pushed back to the view through setRecording.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.allocation2.classtracker.ClassTrackerView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ClassTrackerRecordAction extends CommonNamedRecordingAction {

  private static final Icon recordIcon16 = DialogUtil.getIcon("record_chart_16.png");
  private static final Icon recordIcon24 = DialogUtil.getIcon("record_chart_24.png");
  private static final Icon stopIcon16 = DialogUtil.getIcon("stop_chart_16.png");
  private static final Icon stopIcon24 = DialogUtil.getIcon("stop_chart_24.png");

  private ClassTrackerView tracker;

  public ClassTrackerRecordAction(ClassTrackerView tracker) {
    super(tracker.getContext());
    this.tracker = tracker;

    // init() is called only after tracker is set, so any hook the base class invokes from it can
    // use the view.
    init();
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Only starting needs confirmation; stopping goes ahead without asking. A declined
    // confirmation returns before the base class changes any state.
    if (!isRecording()) {
      if (!tracker.confirmStartRecording())
        return;
    }

    super.actionPerformed(e);
  }

  @Override
  protected BookmarkType createCommand(boolean start) {
    // No bookmark type is produced for class tracker starts or stops.
    return null;
  }

  @Override
  protected void onRecordingChanged(boolean enabled) {
    tracker.setRecording(enabled);
  }

  /**
   * The 16-pixel icons come from newToggleButton (record) and getIconSize (stop); the 24-pixel
   * pair comes from getLargeIcon and getRecordingLargeIcon.
   */
  @Override
  protected Icon newToggleButton() {
    return recordIcon16;
  }

  @Override
  protected Icon getLargeIcon() {
    return recordIcon24;
  }

  @Override
  protected Icon getIconSize() {
    return stopIcon16;
  }

  @Override
  protected Icon getRecordingLargeIcon() {
    return stopIcon24;
  }

  @Override
  public String getTitle() {
    // A fixed identifier, not a translated message like the other strings.
    return "classTracker";
  }

  @Override
  protected String showStoppedState() {
    return FrontendMessages.getMessage("record.classes.label");
  }

  @Override
  public String getStartTitle() {
    return FrontendMessages.getMessage("record.classes.action");
  }

  @Override
  protected String getStartToolbarText() {
    return FrontendMessages.getMessage("record.classes.toolbar");
  }

  @Override
  protected String getStartDescription() {
    return FrontendMessages.getMessage("record.classes.description");
  }

  @Override
  public String getStopTitle() {
    return FrontendMessages.getMessage("stop.classes.action");
  }

  @Override
  protected String getStopToolbarText() {
    return FrontendMessages.getMessage("stop.classes.toolbar");
  }

  @Override
  protected String getStopDescription() {
    return FrontendMessages.getMessage("stop.classes.description");
  }
}
