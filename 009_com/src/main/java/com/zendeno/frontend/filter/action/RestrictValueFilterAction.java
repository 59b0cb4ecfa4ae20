/*
 * Button that applies a filter by restricting a value. It runs the view's restrict-value action
 * and then records the controller's resulting state in the filter history.
 */
package com.zendeno.frontend.filter.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RestrictValueFilterAction extends ButtonSpec {
  private FilterTreeView view;

  public RestrictValueFilterAction(FilterTreeView view) {
    this.view = view;
    putValue(Action.NAME, HeapWalkerMessages.getString("apply.filter.by.restricting.value.action"));
    putValue(Action.SMALL_ICON, Resources.FILTER_ICON);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
      // Holding the history's lock keeps running the action and appending its resulting state
      // together, for any other code that synchronizes on the same history.
      synchronized (view.getFilterHistory()) {
        e = new ActionEvent(this, 0, null);
        view.getRestrictValueAction().actionPerformed(e);
        view.getFilterHistory().add(view.getHeapWalkerView().getController().getCurrentState());
      }
  }
}
