/*
 * Record and stop action for CPU data built on TargetRecordAction. It supplies the icons, long and
 * short target names and bookmark types that the base class asks for. Turning recording on or off
 * goes through the session controller of the CpuView's main window.
 */
package com.zendeno.frontend.cpu;

import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.recording.TargetRecordAction;
import com.zendeno.frontend.views.CpuView;
import com.welneria.framework.gui.BaseFrame;

import javax.swing.Icon;

public class CpuMonitor extends TargetRecordAction {
  
  private final static Icon recordIconSmall = GuiHelper.loadIcon("record_cpu_16.png");
  private final static Icon recordIconLarge = GuiHelper.loadIcon("record_cpu_24.png");

  private final static Icon stopIconSmall = GuiHelper.loadIcon("stop_cpu_16.png");
  private final static Icon stopIconLarge = GuiHelper.loadIcon("stop_cpu_24.png");
  
  private CpuView session;
  
  public CpuMonitor(CpuView session) {
    // The main window is taken from session before the field is set, so a null CpuView throws
    // here.
    super(session.getMainWindow());
    this.session = session;
  }
  
  @Override
  protected void setRecording(boolean recording, BaseFrame frameForWarnings) {
    // frameForWarnings is not used; the flag goes straight to the session controller, which is
    // looked up again on each call.
    session.getMainWindow().getSessionController().setRecording(recording);
  }

  @Override
  protected BookmarkType getRecordCommand(boolean recording) {
    // The base class passes the new recording state, and the bookmark type is chosen from it.
    return recording ? BookmarkType.RECORD_CPU_START : BookmarkType.RECORD_CPU_STOP;
  }

  @Override
  protected Icon getRecordIconSmall() {
    return recordIconSmall;
  }

  @Override
  protected Icon getRecordIconLarge() {
    return recordIconLarge;
  }

  @Override
  protected Icon getStopIconSmall() {
    return stopIconSmall;
  }

  @Override
  protected Icon getStopIconLarge() {
    return stopIconLarge;
  }

  @Override
  protected String getTargetName() {
    return "CPU data";
  }
  
  @Override
  protected String getTargetShortName() {
    return "CPU";
  }
}
