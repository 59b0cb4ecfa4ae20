/*
 * Inlines async executions and shows them in an async hot spot view. computeResult converts the
 * profiled call tree with AsyncTreeConverter, wraps the result in a CachedHotSpotTree, and
 * computes hot spots once. The wrapper's cache therefore already holds an entry when the view
 * receives it.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.a.calltree.AsyncTreeConverter;
import com.zendeno.core.a.calltree.AsyncTreeConverter.TreeResult;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.CallTree;
import com.zendeno.core.model.ProfileFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.SessionPanel;
import com.zendeno.frontend.ui.graph.GraphContainer;
import com.zendeno.frontend.views.ViewArea;
import com.zendeno.frontend.calltree.async.AbstractSessionTreeView;
import com.zendeno.frontend.calltree.async.AsyncHotSpotOptionsPanel;
import com.zendeno.frontend.calltree.async.AsyncHotSpotTreeView;

public class CachedInlineExecutionsAction extends InlineAsyncAction
{
  protected AsyncHotSpotTreeView createView(ViewArea area, AnalysisContext context)
  {
    return new AsyncHotSpotTreeView(area, context, this);
  }

  protected CachedHotSpotTree createCachedResult(CallTree tree, AnalysisContext context)
  {
    FrontendContext frontendContext = (FrontendContext)getOwner().getContext();
    SessionPanel source = frontendContext.getSession();
    // Any probe mode other than instrumentation counts as sampling.
    boolean sampling = frontendContext.getProfile().getProbeMode() != MethodCallRecordingType.INSTRUMENTATION;

    // The execution flag is true only when the context is an ExecutionContext. filterFor is passed
    // as a method reference for the converter to call.
    AsyncTreeConverter converter = new AsyncTreeConverter(source, AbstractSessionTreeView.sessionAsyncFilter(frontendContext), context instanceof ExecutionContext,
                                                          sampling, context.getScope(), context.getLevel(), frontendContext::filterFor);
    // The collapsed flag is the inverse of the context's expanded state; merged comes straight
    // from the context.
    TreeResult result = converter.buildTree(tree, !context.isExpanded(), context.isMerged());

    CachedHotSpotTree cachedResult = new CachedHotSpotTree(tree, result, source, AbstractSessionTreeView.sessionAsyncFilter(frontendContext), context);
    // The returned HotSpotResult is discarded, since this call only fills the cache. The
    // untracked-percent value goes in as the self flag, total is false, and the default profile
    // filter is used.
    cachedResult.getHotSpots(context.getHotSpotSettings(), AsyncHotSpotOptionsPanel.getUntrackedPercent(), false,
                             context.getHiddenNodes(), ProfileFilter.DEFAULT);

    return cachedResult;
  }

  @Override
  protected CallTreeResult computeResult(CallTree tree, AnalysisContext context)
  {
    return createCachedResult(tree, context);
  }

  @Override
  protected GraphContainer createViewComponent(ViewArea area, AnalysisContext context)
  {
    return createView(area, context);
  }
}
