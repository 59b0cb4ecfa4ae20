/*
 * Graph action that removes a mark from the locking history graph, with two-line toolbar text. It
 * starts disabled, reports itself as a mark removal and does not require a selection.
 */
package com.zendeno.frontend.monitor.event.action;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.framework.view.action.GraphAction;
import com.zendeno.frontend.lockinggraph.LockingHistoryState;

public class RemoveMarkAction extends GraphAction {
  public RemoveMarkAction(LockingHistoryState state) {
    super(state);
    
    putValue("Name", "Remove Mark");
    putValue("ShortDescription", "Remove mark");
    putValue("SmallIcon", DialogUtil.REMOVE_ICON);
    putValue("toolbarText", new String[] {"Remove", "Mark"});

    setEnabled(false);
  }
  
  @Override
  public boolean isMarkRemoval() {
    return true;    
  }
  
  @Override
  public boolean isSelectionRequired() {
    return false;    
  }
}
