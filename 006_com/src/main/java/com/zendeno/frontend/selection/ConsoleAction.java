/*
 * One Swing action class for the terminal's copy, close and interrupt menu entries.
 * actionPerformed finds which entry it is by comparing itself by identity against the frame's
 * three action fields.
 */
package com.zendeno.frontend.selection;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

class ConsoleAction extends AbstractAction
{
  final TerminalFrame
    frame;
    
  public ConsoleAction(TerminalFrame frame, String name, Icon icon)
  {
    super(name, icon);
    this.frame = frame;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (this == frame.copyAction)
    {
      frame.output.copyToClipboard();
    }
    else if (this == frame.closeAction)
    {
      // Close first disconnects through sendInterrupt, which in attach mode does so only while
      // interrupt is still enabled, then hides the window.
      frame.sendInterrupt();
      frame.setShown(false);
    }
    else if (this == frame.interruptAction)
    {
      frame.frontend.getSessionControl().disconnect();
    }
  }
}
