/*
 * While holding the graph's lock2, recomputes the navigation buttons for both event scopes and the
 * navigator's scales, as queued by updateViewsLater.
 */
package com.zendeno.frontend.locking;

class RefreshAllTask
  implements Runnable
{
  final LockingHistoryGraph owner;
  
  RefreshAllTask(LockingHistoryGraph owner)
  {
    this.owner = owner;
  }
  
  @Override
  public void run() {
    synchronized (owner.lock2) {
      owner.refreshButtons(EventScope.ALL);
      owner.refreshButtons(EventScope.INTEREST);
      owner.getProfile().getTableModel().computeScales();
    }
  }
}
