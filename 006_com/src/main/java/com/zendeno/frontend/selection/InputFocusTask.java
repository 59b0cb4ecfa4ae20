/*
 * Runnable queued when the terminal's refresh timer fires; it refreshes the frame's scroll view.
 */
package com.zendeno.frontend.selection;

class InputFocusTask implements Runnable
{
  final TerminalFrame
    frame;
  
  InputFocusTask(TerminalFrame frame)
  {
    this.frame = frame;
  }

  @Override
  public void run()
  {
    frame.scrollView.refresh();
  }
}
