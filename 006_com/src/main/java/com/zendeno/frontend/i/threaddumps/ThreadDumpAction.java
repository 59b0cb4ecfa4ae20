/*
 * Detail provider for a locking history graph whose refresh does nothing and which restores its
 * host locking view just before it is shown.
 */
package com.zendeno.frontend.i.threaddumps;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.SnapshotView;
import com.zendeno.frontend.locking.DetailProviderImpl;
import com.zendeno.frontend.locking.LockingView;
import com.zendeno.frontend.locking.LockingHistoryGraph;

public class ThreadDumpAction extends DetailProviderImpl {

  public ThreadDumpAction(LockingHistoryGraph graph) {
    super(graph);
  }

  public void refresh() {
  }

  @Override
  protected void onBeforeShow() {
    LockingView view = getOwner().getHost();
    view.restore();
  }

}
