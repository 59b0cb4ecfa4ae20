/*
 * Carries a node-marking request from prepareLayout onto the Swing event thread. A MarkNodesAction
 * applies the chosen node set as the interest set, and a RemoveMarkAction applies an empty
 * collection, which clears every interest key.
 */
package com.zendeno.frontend.locking;

import com.zendeno.frontend.view.monitor.history.actions.MarkNodesAction;
import com.zendeno.frontend.view.monitor.history.actions.RemoveMarkAction;

import java.util.Collections;
import java.util.LinkedHashSet;

import javax.swing.Action;

class ApplyInterestTask
  implements Runnable
{
  final Action action;
  final LinkedHashSet interestSet;
  final LockingHistoryGraph owner;
  
  ApplyInterestTask(LockingHistoryGraph owner, Action action, LinkedHashSet set)
  {
    this.owner = owner;
    this.action = action;
    interestSet = set;
  }
  
  /**
   * Actions of any other type leave the interest state as it is.
   */
  @Override
  public void run()
  {
    if ((action instanceof MarkNodesAction)) {
      owner.applyInterest(interestSet);
    }
    else if ((action instanceof RemoveMarkAction)) {
      owner.applyInterest(Collections.emptyList());
    }
  }
}
