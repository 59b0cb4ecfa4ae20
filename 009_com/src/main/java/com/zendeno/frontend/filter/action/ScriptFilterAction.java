/*
 * Base for script filter buttons. Each subclass picks the engine filter action to run. Pressing
 * the button runs that action and then appends the controller's current state to the view's filter
 * history, both under the history's lock.
 */
package com.zendeno.frontend.filter.action;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public abstract class ScriptFilterAction extends ButtonSpec {
  private FilterTreeView view;

  public ScriptFilterAction(FilterTreeView view, String label) {
    this.view = view;
    putValue(Action.NAME, label);
    putValue(Action.SMALL_ICON, Resources.FILTER_ICON);
    // Starts disabled, so the button cannot be pressed until it is enabled elsewhere.
    setEnabled(false);
  }

  protected abstract EngineFilterAction createAction();

  protected FilterTreeView getView() {
    return view;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
      synchronized (view.getFilterHistory()) {
        e = new ActionEvent(this, 0, null);
        EngineFilterAction action = createAction();
        action.actionPerformed(e);
        view.getFilterHistory().add(view.getHeapWalkerView().getController().getCurrentState());
      }
  }
}
