/*
 * Toggles CPU recording from an action and supplies the CPU-specific icons, localized texts and
 * bookmark types that the inherited toggle logic in AbstractTraceToggleAction uses. setRecording
 * pushes a state change to the CPU view. Status events come back through onRecordingChanged, which
 * reacts only when an event concerns the CPU view's current recording call. When the system
 * property zendeno.debugCpuRecording is true, state changes, manual toggles and stack traces are
 * written to stderr.
 */
package com.zendeno.frontend.cpu.view.action;

import com.zendeno.core.heap.BookmarkType;
import com.zendeno.core.source.event.StatusEvent;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.sections.CpuView;
import com.zendeno.frontend.cpu.common.action.AbstractTraceToggleAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CpuRecordingAction extends AbstractTraceToggleAction {
  private static final Icon CPU_ICON = Resources.getIcon("cpu_16.png");
  private static final Icon RECORD_ICON_16 = Resources.getIcon("record_cpu_16.png");
  private static final Icon RECORD_ICON_24 = Resources.getIcon("record_cpu_24.png");
  private static final Icon STOP_ICON_16 = Resources.getIcon("stop_cpu_16.png");
  private static final Icon STOP_ICON_24 = Resources.getIcon("stop_cpu_24.png");

  public CpuRecordingAction(FrontendFrame aFrontend) {
    super(aFrontend);
    // Stored under the key commonIcon before updateActionState, so that call already runs with the
    // icon in place.
    putValue("commonIcon", CPU_ICON);
    updateActionState();
  }

  public String getName() {
    return "cpu";
  }

  protected void setRecording(boolean aRecording) {
    // Setting the system property zendeno.debugCpuRecording to true logs each state change to
    // stderr.
    if (Boolean.getBoolean("zendeno.debugCpuRecording")) {
      System.err.println("Change recording status to " + aRecording);
    }
    // The CpuView is looked up in the main frame's view registry on every call instead of being
    // cached.
    getMainFrame().getViewRegistry().getView(CpuView.class).setRecordingCpu(aRecording);
  }

  protected BookmarkType getRecordingEvent(boolean aRecording) {
    // true maps to RECORD_CPU_START and false maps to RECORD_CPU_STOP.
    return aRecording ? BookmarkType.RECORD_CPU_START : BookmarkType.RECORD_CPU_STOP;
  }

  protected Icon getRecordIcon() {
    return RECORD_ICON_16;
  }

  protected Icon getRecordLargeIcon() {
    return RECORD_ICON_24;
  }

  protected Icon getStopIcon() {
    return STOP_ICON_16;
  }

  protected Icon getStopLargeIcon() {
    return STOP_ICON_24;
  }

  protected String getLabelText() {
    return CpuMessages.getString("record.cpu.label");
  }

  public String getActionText() {
    return CpuMessages.getString("record.cpu.action");
  }

  protected String getToolbarText() {
    return CpuMessages.getString("record.cpu.toolbar");
  }

  protected String getDescription() {
    return CpuMessages.getString("record.cpu.description");
  }

  public String getStopActionText() {
    return CpuMessages.getString("stop.cpu.action");
  }

  protected String getStopToolbarText() {
    return CpuMessages.getString("stop.cpu.toolbar");
  }

  protected String getStopDescription() {
    return CpuMessages.getString("stop.cpu.description");
  }

  public void onRecordingChanged(StatusEvent aEvent) {
    // Events for any other recording call are ignored, and the event's recording and notify flags
    // are passed on unchanged.
    if (aEvent.appliesTo(getMainFrame().getViewRegistry().getView(CpuView.class).getRecordingCall())) {
      setRecordingState(aEvent.isRecording(), aEvent.shouldNotify());
    }
  }

  public synchronized void setRecordingState(boolean aRecording, boolean aNotify) {
    // Boolean.getBoolean reads the system property again on every call, so debug output can be
    // switched on at runtime, and Thread.dumpStack shows which caller changed the state.
    if (Boolean.getBoolean("zendeno.debugCpuRecording")) {
      System.err.println("recording = " + aRecording);
      Thread.dumpStack();
    }

    super.setRecordingState(aRecording, aNotify);
  }

  /**
   * This is synchronized like setRecordingState, so a manual toggle and an event-driven state
   * update on this action cannot interleave.
   */
  public synchronized void actionPerformed(ActionEvent aE) {
    if (Boolean.getBoolean("zendeno.debugCpuRecording")) {
      System.err.println("Manual toggle");
    }
    super.actionPerformed(aE);
  }
}
