/*
 * Queued on the event thread to move focus into the dialog's current filter panel.
 */
package com.zendeno.frontend.filters2;

class FilterFocusTask implements Runnable
{
  final ReferenceFilterPanel panel;
  
  FilterFocusTask( ReferenceFilterPanel panel )
  {
    this.panel = panel;
  }

  @Override
  public void run()
  {
    this.panel.filterPanel.requestInitialFocus();
  }
}
