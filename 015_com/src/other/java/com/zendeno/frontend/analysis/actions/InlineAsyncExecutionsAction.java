/*
 * Inlines async executions and shows the converted tree in an InlineAsyncExecutionsView.
 * createResult converts the profiled call tree with AsyncTreeConverter and returns the TreeResult
 * itself, with no hot spot computation. The base class supplies the query settings and the
 * precondition checks, and treats depth zero as empty.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.a.calltree.AsyncTreeConverter;
import com.zendeno.core.a.calltree.AsyncTreeConverter.TreeResult;
import com.zendeno.core.request.ProbeMode;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.ui.graph.GraphContainer;
import com.zendeno.frontend.views.ViewArea;
import com.zendeno.frontend.calltree.async.AbstractSessionTreeView;
import com.zendeno.frontend.views.calltree.analysis.InlineAsyncExecutionsView;

public class InlineAsyncExecutionsAction extends InlineAsyncAction
{
  protected InlineAsyncExecutionsView createView(ViewArea area, AnalysisContext context)
  {
    return new InlineAsyncExecutionsView(area, context, this);
  }

  protected TreeResult createResult(CallTree tree, AnalysisContext context)
  {
    FrontendContext frontendContext = (FrontendContext)getOwner().getContext();
    SessionPanel source = frontendContext.getSession();
    // Every probe mode except instrumentation is passed as sampling.
    boolean sampling = frontendContext.getProfile().getProbeMode() != ProbeMode.INSTRUMENTATION;

    // The execution flag is true only for an ExecutionContext. The async filter and filterFor both
    // come from the frontend context.
    AsyncTreeConverter converter = new AsyncTreeConverter(source, AbstractSessionTreeView.sessionAsyncFilter(frontendContext), context instanceof ExecutionContext,
                                                          sampling, context.getScope(), context.getLevel(), frontendContext::filterFor);
    // Collapsed is the inverse of expanded; merged comes straight from the context.
    return converter.buildTree(tree, !context.isExpanded(), context.isMerged());
  }

  @Override
  protected CallTreeResult computeResult(CallTree tree, AnalysisContext context)
  {
    return createResult(tree, context);
  }

  @Override
  protected GraphContainer createViewComponent(ViewArea area, AnalysisContext context)
  {
    return createView(area, context);
  }
}
