/*
 * Record and stop toolbar action for monitor events, built on AbstractRecordAction. It supplies
 * the labels, icons and bookmark types, and passes each change of recording state to the session
 * control.
 */
package com.zendeno.frontend.monitor.events;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.ui.recording.AbstractRecordAction;

import javax.swing.Icon;

public class MonitorsRecordButton extends AbstractRecordAction {
  /**
   * The icons load once, when the class initializes, and every instance shares them.
   */
  private static final Icon monitorsIcon = FrontendUtil.loadImage("monitors_16.png");

  private static final Icon startIcon16 = FrontendUtil.loadImage("monitors_start_16.png");
  private static final Icon startIcon24 = FrontendUtil.loadImage("monitors_start_24.png");

  private static final Icon stopIcon16 = FrontendUtil.loadImage("monitors_stop_16.png");
  private static final Icon stopIcon24 = FrontendUtil.loadImage("monitors_stop_24.png");

  public MonitorsRecordButton(FrontendFrame owner) {
    super(owner);
    putValue("commonIcon", monitorsIcon);
    initState();
  }

  @Override
  public String getLabel() {
    return "monitors";
  }

  @Override
  protected void onRecordingChanged(boolean isActive, AppFrame toolbarOwner) {
    // Passes isActive straight to the session control's setMonitorRecording.
    getOwner().getSessionControl().setMonitorRecording(isActive);
  }

  @Override
  protected BookmarkType createCommand(boolean isActive) {
    // Active maps to RECORD_MONITORS_START and inactive to RECORD_MONITORS_STOP.
    return isActive ? BookmarkType.RECORD_MONITORS_START : BookmarkType.RECORD_MONITORS_STOP;
  }

  @Override
  protected Icon getSmallIcon() {
    // The start images serve the plain icons and the stop images the recording icons, each from a
    // 16 file and a 24 file.
    return startIcon16;
  }

  @Override
  protected Icon getLargeIcon() {
    return startIcon24;
  }

  @Override
  protected Icon getRecordingSmallIcon() {
    return stopIcon16;
  }

  @Override
  protected Icon getRecordingLargeIcon() {
    return stopIcon24;
  }

  @Override
  protected String getItemName() {
    return "monitor events";
  }

  @Override
  protected String getToolbarItemName() {
    return "Monitors";
  }

}
