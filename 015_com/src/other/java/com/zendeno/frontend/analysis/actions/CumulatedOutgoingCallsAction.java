/*
 * Builds a CumulatedCallsBuilder result over the analyzed tree for the method of the selected
 * node, and shows it in a CumulatedOutgoingCallsView. Caching can be turned off per instance
 * through the constructor flag. The base configure applies that flag by way of isCachingEnabled.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.NamedMenu;
import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.calltree.CumulatedCallsBuilder;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.ui.graph.GraphContainer;
import com.zendeno.frontend.views.ViewArea;
import com.zendeno.frontend.views.calltree.analysis.CumulatedOutgoingCallsView;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class CumulatedOutgoingCallsAction extends CallTreeAnalysisAction
{
  public static final KeyStroke cumulatedKey = KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.ALT_MASK | NamedMenu.SHORTCUT_MASK);
  /**
   * Set once in the constructor and read by isCachingEnabled.
   */
  private boolean cacheResults;

  public CumulatedOutgoingCallsAction()
  {
    // The no-argument form enables caching.
    this(true);
  }

  public CumulatedOutgoingCallsAction(boolean cacheResults)
  {
    this.cacheResults = cacheResults;
    putValue(NAME, "Calculate Cumulated Outgoing Calls");
    putValue(ACCELERATOR_KEY, cumulatedKey);
    putValue(SHORT_DESCRIPTION, "Show the cumulated outgoing calls for the selected method");
  }

  protected CumulatedCallsBuilder.Result createResult(CallTree tree, AnalysisContext context)
  {
    ThreadTreeNode node = (ThreadTreeNode)context.getNode();
    // The method id comes from the call tree of the selected ThreadTreeNode; the cast fails for
    // any other node type.
    CallTree callTree = node.getCallTree();
    return new CumulatedCallsBuilder().build(tree, callTree.getMethodId(), !context.isExpanded(), context.isMerged());
  }

  protected boolean hasResults(CumulatedCallsBuilder.Result result)
  {
    // Always false, and isEmptyResult returns it, so a result from this action is never treated as
    // empty.
    return false;
  }

  protected String getEmptyMessage()
  {
    return "No occurrences of the selected method were found in the call tree";
  }

  protected CumulatedOutgoingCallsView createView(ViewArea area, AnalysisContext context)
  {
    return new CumulatedOutgoingCallsView(area, context, this);
  }

  @Override
  protected boolean allowsRecursion()
  {
    return false;
  }

  @Override
  public boolean isCachingEnabled()
  {
    // Overrides the base default of true; the base configure passes this value into the analysis
    // options.
    return cacheResults;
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

  @Override
  protected boolean isEmptyResult(Object result)
  {
    return hasResults((CumulatedCallsBuilder.Result)result);
  }
}
