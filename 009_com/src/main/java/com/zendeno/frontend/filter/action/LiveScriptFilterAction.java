package com.zendeno.frontend.filter.action;

import com.zendeno.frontend.sections.heapwalker.Messages;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;

/**
 * Button that runs the live script filter action held by the view.
 */
public class LiveScriptFilterAction extends ScriptFilterAction {
  public LiveScriptFilterAction(FilterTreeView viewTreeView) {
    super(viewTreeView, Messages.getString("apply.filter.script.live.action"));
  }

  @Override
  protected EngineFilterAction createAction() {
    return getView().getLiveScriptFilterAction();
  }
}
