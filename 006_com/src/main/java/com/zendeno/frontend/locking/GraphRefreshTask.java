/*
 * Asks the history graph's owning view to schedule a refresh; updateMonitors posts it after making
 * the first selection.
 */
package com.zendeno.frontend.locking;

class GraphRefreshTask
  implements Runnable
{
  final LockingHistoryGraph owner;
  
  GraphRefreshTask(LockingHistoryGraph owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void run() {
    owner.getProfile().scheduleRefresh();
  }
}
