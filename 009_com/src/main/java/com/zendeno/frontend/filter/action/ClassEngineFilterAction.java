/*
 * Runs an engine-based filter over the class tree. A request is refused while the heap walker view
 * is not available. Otherwise it goes through the inherited engine path, which here builds a
 * TreeFilterEngine.
 */
package com.zendeno.frontend.filter.action;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.source.filter.result.FilterResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterEngine;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterRequest;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.TreeFilterEngine;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.ProfileData;

public class ClassEngineFilterAction extends EngineFilterAction {

  public ClassEngineFilterAction(FilterTreeView view) {
    super(view);
  }

  @Override
  protected FilterResult runFilter(FilterRequest filterRequest) {
    // Returning null makes TreeFilterAction.actionPerformed skip result handling, so nothing is
    // shown and no engine is created or run by this call.
    if (!getHeapWalkerView().isAvailable()) {
      return null;
    }
    return super.runFilter(filterRequest);
  }

  @Override
  protected FilterEngine createEngine(AppFrame appFrame, FilterDefinition filter) {
    // Ignores the passed definition and builds one from the owner frame, which has to be a
    // ProfileData and a FrontendFrame.
    return new TreeFilterEngine(appFrame, new FilterDefinition((ProfileData) getHeapWalkerView().getOwnerFrame()), (FrontendFrame) getHeapWalkerView().getOwnerFrame());
  }
}
