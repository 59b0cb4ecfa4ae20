/*
 * Keeps the owner frame's startTime in step with window focus: activation sets it to now.
 * Deactivation sets it to 300 ms before now, except when focus moves to a modal AppDialog whose
 * parent is the frame's window handle, which sets it to 0.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.AppDialog;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowFocusTracker extends WindowAdapter {
  final FrontendFrame owner;

  WindowFocusTracker(FrontendFrame frontendFrame) {
    owner = frontendFrame;
  }

  @Override
  public void windowActivated(WindowEvent e) {
    owner.startTime = System.currentTimeMillis();
  }

  @Override
  public void windowDeactivated(WindowEvent e) {
    Window opp = e.getOppositeWindow();
    if (opp==null || opp.getParent()!=owner.getWindowHandle() || !(opp instanceof AppDialog) || !((AppDialog)opp).isModal())
      owner.startTime = System.currentTimeMillis()-300;
    else
      owner.startTime = 0;
  }}
