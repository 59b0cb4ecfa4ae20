/*
 * Script filter button for the live variant; when pressed, it runs the live script filter action
 * held by the filter tree view.
 */
package com.zendeno.frontend.filter.action;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;

public class LiveScriptFilterAction extends ScriptFilterAction {
  public LiveScriptFilterAction(FilterTreeView viewTreeView) {
    super(viewTreeView, HeapWalkerMessages.getString("apply.filter.script.live.action"));
  }

  @Override
  protected EngineFilterAction createAction() {
    return getView().getLiveScriptFilterAction();
  }
}
