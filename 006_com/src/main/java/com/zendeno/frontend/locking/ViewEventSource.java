/*
 * Exposes a locking view's currently selected monitor record as the root node of a tree view
 * model.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.model.MonitorRecord;
import com.zendeno.frontend.tree2.ViewModel;

class ViewEventSource extends ViewModel
{
  final LockingView view;
  
  ViewEventSource(LockingView view) {
    this.view = view;
  }
  
  @Override
  public MonitorRecord getRootNode() {
    return view.model.getSelectedMonitor();
  }
}
