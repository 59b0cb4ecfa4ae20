package com.zendeno.frontend.filter.action;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterEngine;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.GridFilterEngine;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.ProfileData;

/**
 * Engine filter action that evaluates with a GridFilterEngine.
 */
public class ObjectEngineFilterAction extends EngineFilterAction {

  public ObjectEngineFilterAction(FilterTreeView view) {
    super(view);
  }

  @Override
  protected FilterEngine createEngine(AppFrame appFrame, FilterDefinition filter) {
    // The filter definition argument is not used; a fresh definition is built from the owner
    // frame, which must be both a ProfileData and a FrontendFrame.
    return new GridFilterEngine(appFrame, new FilterDefinition((ProfileData) getHeapWalkerView().getOwnerFrame()), (FrontendFrame) getHeapWalkerView().getOwnerFrame());
  }

}
