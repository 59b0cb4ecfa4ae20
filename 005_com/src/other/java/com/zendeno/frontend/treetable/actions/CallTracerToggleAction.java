/*
 * Toolbar toggle that starts and stops call-trace recording for a CpuView. The base action calls
 * createCommand to get the CALL_TRACING_START or CALL_TRACING_STOP bookmark type. It takes icons,
 * labels and descriptions for both states from the overrides here. On every recording change,
 * onRecordingChanged passes the new state to the owner's outlier view. The first time recording
 * starts, it also shows a memory warning, at most once for each action instance.
 */
package com.zendeno.frontend.treetable.actions;

import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.toolbar.actions.CommonNamedRecordingAction;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.settings3.Feature;

import javax.swing.Icon;

public class CallTracerToggleAction extends CommonNamedRecordingAction {
  private static final Icon START_ICON_16 = Dialogs.loadIcon("call_tracer_start_16.png");
  private static final Icon START_ICON_24 = Dialogs.loadIcon("call_tracer_start_24.png");
  private static final Icon STOP_ICON_16 = Dialogs.loadIcon("call_tracer_stop_16.png");
  private static final Icon STOP_ICON_24 = Dialogs.loadIcon("call_tracer_stop_24.png");

  private CpuView owner;

  /**
   * Set once the warning has been shown. Because it is an instance field, each new action instance
   * warns again on its first start.
   */
  private boolean overheadWarned;

  public CallTracerToggleAction(CpuView owner) {
    super(owner.getOwner());
    this.owner = owner;

    // init() runs only after owner is assigned, so any override it reaches can already see the
    // CpuView.
    init();
  }

  @Override
  protected void onRecordingChanged(boolean recording) {
    if (recording && !overheadWarned) {
      // The literal text is used as the default for the message key.
      String message = CpuMessages.getText("call.tracer.overhead.warning.message", "Recording call traces can be a very memory-intensive operation.\n\nTo avoid excessive memory consumption, the number of recorded traces is capped.\nThe cap can be configured in the view settings dialog for this view.");
      // Shown with the CpuView as parent and tied to Feature.CALL_TRACER_WARNING. The flag is set
      // after the call returns.
      Dialogs.showWarningDialog(owner, FrontendMessages.getMessage("overhead.warning.alert"), message, 1, Feature.CALL_TRACER_WARNING);
      overheadWarned = true;
    }
    // Runs on both start and stop, so the outlier view's recording state follows this action.
    owner.getOutlierView().setRecording(recording);
  }

  @Override
  protected BookmarkType createCommand(boolean recording) {
    // true maps to CALL_TRACING_START and false maps to CALL_TRACING_STOP.
    return recording ? BookmarkType.CALL_TRACING_START : BookmarkType.CALL_TRACING_STOP;
  }

  @Override
  protected Icon newToggleButton() {
    return START_ICON_16;
  }

  @Override
  protected Icon getLargeIcon() {
    return START_ICON_24;
  }

  /**
   * Despite its name, this returns the 16-pixel stop icon, which pairs with the 24-pixel one from
   * getRecordingLargeIcon.
   */
  @Override
  protected Icon getIconSize() {
    return STOP_ICON_16;
  }

  @Override
  protected Icon getRecordingLargeIcon() {
    return STOP_ICON_24;
  }

  @Override
  public String getTitle() {
    // Fixed identifier that is not localized, unlike the labels below.
    return "callTracer";
  }

  @Override
  protected String getStartLabel() {
    return CpuMessages.getString("record.traces.label");
  }

  @Override
  public String getStartTitle() {
    return CpuMessages.getString("record.traces.action");
  }

  @Override
  protected String getStartToolbarText() {
    return CpuMessages.getString("record.traces.toolbar");
  }

  @Override
  protected String getStartDescription() {
    return CpuMessages.getString("record.traces.description");
  }

  @Override
  public String getStopTitle() {
    return CpuMessages.getString("stop.traces.action");
  }

  @Override
  protected String getStopToolbarText() {
    return CpuMessages.getString("stop.traces.toolbar");
  }

  @Override
  protected String getStopDescription() {
    return CpuMessages.getString("stop.traces.description");
  }

}
