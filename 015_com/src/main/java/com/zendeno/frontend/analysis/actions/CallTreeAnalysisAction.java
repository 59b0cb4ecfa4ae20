/*
 * Base for actions that analyze a call tree and show the result in a tree view. analyze calls
 * compute, which asks the context for a tree shaped by getQueryConfigurer and hands it to the
 * subclass's computeResult. displayResult later casts the container and the result and passes them
 * to applyResult. configure switches caching on unless a subclass overrides isCachingEnabled.
 */
package com.zendeno.frontend.analysis.actions;

import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.request.RequestSpec;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.graph.GraphContainer;
import com.zendeno.frontend.calltree.async.AbstractTreeView;

import java.util.function.Consumer;

public abstract class CallTreeAnalysisAction<V extends AbstractTreeView<R,?>,R extends CallTreeResult> extends AbstractAnalysisAction
{
  protected abstract R computeResult(CallTree tree, AnalysisContext context);

  protected final R compute(AnalysisContext context)
  {
    FrontendContext frontendContext = (FrontendContext)getOwner().getContext();
    CallTree tree = context.createTree(frontendContext.getProfile(), getQueryConfigurer());
    // With no tree the result is null, and computeResult is not called.
    if (tree != null) {
      return computeResult(tree, context);
    }
    return null;
  }

  /**
   * The default configurer leaves the request spec unchanged. Subclasses override it to change
   * scope or other query settings.
   */
  public Consumer<RequestSpec<?>> getQueryConfigurer()
  {
    return spec -> {};
  }

  @Override
  protected Object analyze(AnalysisContext context)
  {
    return compute(context);
  }

  protected final void applyResult(V tree, R cacheEntry, AnalysisContext context, boolean asSummary)
  {
    // The view tree's cache is cleared before the new result is shown.
    tree.getTree().clearCache();
    tree.showResult(cacheEntry, context, asSummary);
  }

  @Override
  protected void configure(AnalysisOptions options)
  {
    super.configure(options);
    options.setCachingEnabled(isCachingEnabled());
  }

  public boolean isCachingEnabled()
  {
    return true;
  }

  @SuppressWarnings("unchecked")
  public V getView()
  {
    // Unchecked cast of the container stored by the superclass. A container of another type fails
    // only where it is used as V.
    return (V) super.getGraphContainer();
  }

  @Override
  public GraphContainer getGraphContainer()
  {
    // Goes through getView, which reads super.getGraphContainer, so this does not recurse.
    return getView();
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void displayResult(GraphContainer container, Object result, AnalysisContext context, boolean asSummary)
  {
    applyResult((V)container, (R)result, context, asSummary);
  }
}
