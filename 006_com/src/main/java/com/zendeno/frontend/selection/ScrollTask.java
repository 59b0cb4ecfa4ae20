/*
 * Runnable posted by ConsoleBuffer after evicting its oldest line; it marks the view dirty and
 * scrolls the vertical bar back one unit.
 */
package com.zendeno.frontend.selection;

import javax.swing.JScrollBar;

class ScrollTask implements Runnable
{
  final JScrollBar
    scrollBar;
  final ConsoleBuffer
    console;
 
  ScrollTask(ConsoleBuffer console, JScrollBar bar)
  {
    this.console = console;
    scrollBar = bar;
  }
  
  @Override
  public void run()
  {
    console.view.markDirty();
    console.view.scrollByUnits(scrollBar, -1, 1); 
  }
}
