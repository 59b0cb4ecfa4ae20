/*
 * Close handler for the terminal window: it disconnects through sendInterrupt, hides the window
 * and disposes it.
 */
package com.zendeno.frontend.selection;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter
{
  final TerminalFrame
    frame;

  WindowCloseListener(TerminalFrame frame)
  {
    this.frame = frame;
  }

  @Override
  public void windowClosing(WindowEvent we)
  {
    frame.sendInterrupt();
    frame.setShown(false);
    frame.disposeWindow();
  }
}
