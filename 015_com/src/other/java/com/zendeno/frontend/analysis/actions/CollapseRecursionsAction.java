/*
 * Collapses recursive calls in the selected part of the call tree and shows them in a
 * CollapseRecursionsView. The base class builds the tree, and computeResult passes it to
 * TreeBuilder with the selected node's method id and depth. configure switches on recursion
 * collapsing in the analysis options. A result with count zero is treated as empty, and a set view
 * filter blocks the analysis.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.NamedMenu;
import com.zendeno.core.calltree.CallTreeResult;
import com.zendeno.core.calltree.TreeBuilder;
import com.zendeno.core.model.CallTree;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.ui.graph.GraphContainer;
import com.zendeno.frontend.views.ViewArea;
import com.zendeno.frontend.views.calltree.analysis.CollapseRecursionsView;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class CollapseRecursionsAction extends CallTreeAnalysisAction
{
  public static final KeyStroke collapseKey = KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_MASK | NamedMenu.SHORTCUT_MASK);

  public CollapseRecursionsAction()
  {
    putValue(NAME, "Collapse Recursions");
    putValue(ACCELERATOR_KEY, collapseKey);
    putValue(SHORT_DESCRIPTION, "Collapse recursions and show in a new view");
  }

  protected TreeBuilder.BuildResult createResult(CallTree tree, AnalysisContext context)
  {
    // The selected node must be a ThreadTreeNode; any other type makes the cast throw
    // ClassCastException.
    ThreadTreeNode node = (ThreadTreeNode)context.getNode();
    // A node without a method descriptor uses method id 0. Collapsed is passed as the inverse of
    // the expanded flag.
    return new TreeBuilder().buildTree(tree, node.getMethodDesc() != null ? node.getMethodDesc().getId() : 0L, node.getDepth(), !context.isExpanded(), context.isMerged());
  }

  @Override
  protected void configure(AnalysisOptions options)
  {
    super.configure(options);
    // Runs after super.configure, so the recursion setting is added on top of the base options,
    // including caching.
    options.setCollapseRecursions(true);
  }

  /**
   * Returns true when the count is 0. isEmptyResult returns this value directly, so true means the
   * result is empty.
   */
  protected boolean hasResults(TreeBuilder.BuildResult result)
  {
    return result.getCount() == 0;
  }

  protected String getEmptyMessage()
  {
    return "No recursions were found in the selected part of the call tree";
  }

  protected CollapseRecursionsView createView(ViewArea area, AnalysisContext context)
  {
    return new CollapseRecursionsView(area, context, this);
  }

  @Override
  protected boolean allowsRecursion()
  {
    return true;
  }

  @Override
  public boolean canAnalyze(AnalysisContext context)
  {
    // Only view filters block this analysis; thread groups and tree roots are not checked here.
    if (!context.getViewFilters().isEmpty()) {
      Dialogs.showMessage(getOwner(), "Please remove the view filter",
          "The collapsed recursion analysis can not be calculated when a view filter is set.\n\n" +
          "Please remove the view filter and invoke the action again.", JOptionPane.WARNING_MESSAGE);
      return false;
    }
    return super.canAnalyze(context);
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
    // The cast assumes the result came from createResult.
    return hasResults((TreeBuilder.BuildResult)result);
  }
}
