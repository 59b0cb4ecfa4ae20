/*
 * Script filter button for the dump variant; when pressed, it runs the dump script filter action
 * held by the filter tree view.
 */
package com.zendeno.frontend.filter.action;

import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;

public class DumpScriptFilterAction extends ScriptFilterAction {
  public DumpScriptFilterAction(FilterTreeView viewTreeView) {
    super(viewTreeView, HeapWalkerMessages.getString("apply.filter.script.dump.action"));
  }

  @Override
  protected EngineFilterAction createAction() {
    return getView().getDumpScriptFilterAction();
  }
}
