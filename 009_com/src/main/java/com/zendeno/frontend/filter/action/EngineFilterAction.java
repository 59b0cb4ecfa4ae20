/*
 * Base for filter actions that evaluate through a FilterEngine. runFilter lazily gets an engine
 * from the subclass factory, prepares it with the level limit and the request, then executes it.
 * The engine stays in a field so that createResult can add the engine's expression to the
 * FilterCondition. This means createResult relies on runFilter having run first.
 */
package com.zendeno.frontend.filter.action;

import com.welneria.framework.gui.AppFrame;
import com.zendeno.core.source.filter.result.FilterResult;
import com.zendeno.frontend.heapwalker.description.FilterCondition;
import com.zendeno.frontend.sections.heapwalker.HeapWalkerView;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterEngine;
import com.zendeno.frontend.sections.heapwalker.views.filter.engine.FilterRequest;
import com.zendeno.frontend.sections.heapwalker.views.filter.tree.FilterTreeView;
import com.zendeno.frontend.stacktrace.tree.nodes.ObjectNode;
import com.zendeno.model.FilterDefinition;
import com.zendeno.model.ProfileData;

import java.util.List;

public abstract class EngineFilterAction extends TreeFilterAction {
  /**
   * Kept between runs; null until the first runFilter call.
   */
  private FilterEngine engine;

  public EngineFilterAction(FilterTreeView view) {
    super(view);
  }

  protected abstract FilterEngine createEngine(AppFrame appFrame, FilterDefinition definition);

  @Override
  protected FilterResult runFilter(FilterRequest filterRequest) {
    HeapWalkerView heapWalkerView = getHeapWalkerView();
    AppFrame appFrame = heapWalkerView.getAppFrame();
    // The engine is bound to a frame, so it is recreated when the frame changes
    if (engine == null || engine.getAppFrame() != appFrame) {
      engine = createEngine(appFrame, new FilterDefinition((ProfileData) heapWalkerView.getOwnerFrame()));
    }
    // prepare has to come before execute on every run, because the level limit is read from the
    // settings again each time and the request is new.
    engine.prepare(getLevelLimit(heapWalkerView), filterRequest);
    return engine.execute();
  }

  @Override
  protected FilterCondition createResult(FilterResult filterResult, FilterRequest filterRequest, List<ObjectNode> pathObjectNodes) {
    return new FilterCondition(getHeapWalkerView(), filterRequest, pathObjectNodes, filterResult, engine.getExpression());
  }

}
