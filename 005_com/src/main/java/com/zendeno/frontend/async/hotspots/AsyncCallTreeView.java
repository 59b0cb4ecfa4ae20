/*
 * Shows async call trees: the root holder is an execution site result, and the tree is rebuilt
 * from it on each reload, using the top-level-only flag and the options panel's suspended-time
 * choice. Analyses that need monotonically decreasing values are blocked with a message unless the
 * panel's "add to tree" option is selected. The options subview is an AsyncOptionsPanel, and the
 * casts of getTree() rely on that.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.tree.NodeHolder;
import com.zendeno.core.execution.ExecutionSiteProcessor;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.ActionContext;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

public class AsyncCallTreeView extends AsyncViewBase {
  public AsyncCallTreeView(AbstractSection section, TreeNodeItem analysis, NodeAction backtraceSource) {
    super(section, analysis, backtraceSource);
    setTitle(CommonMessages.getString("async.call.tree.view.title"));
  }

  protected AsyncOptionsPanel<ExecutionSiteProcessor.ExecutionSiteResult> createAsyncPanel() {
    return new AsyncOptionsPanel<>((FrontendContext)getOwner(), getCallTreeView(), this);
  }

  /**
   * The suspended-time choice is read from the panel each time, so changing it and reloading gives
   * a different tree.
   */
  protected CallTreeNode2 computeAsyncTree(ExecutionSiteProcessor.ExecutionSiteResult node) {
    return node.buildNodes(isTopLevelOnly(), ((AsyncOptionsPanel)getTree()).isSuspendedTimeSelected());
  }

  @Override
  public TreeNodeItem buildView(DefaultMutableTreeNode currentNode, List path, ActionContext context) {
    // The view is refused only when the context needs monotonic values and the add-to-tree option
    // is off; the message names that option, and null is returned instead of a view.
    if (context.requiresMonotonic() && !((AsyncOptionsPanel)getTree()).isAddToTreeSelected()) {
      DialogUtil.showMessage(this,
          CommonMessages.getString("call.tree.async.roots.alert"),
          CommonMessages.buildText("call.tree.async.roots.message", "The values in the call tree must be monotonously decreasing to perform this analysis.\n\nSelect the \"{0}\" option and try again.")
                        .format(((AsyncOptionsPanel)getTree()).getAddToTreeText()),
          2);
      return null;
    }
    else {
      return super.buildView(currentNode, path, context);
    }
  }

  @Override
  public boolean isMergeable() {
    // The view can be merged only when it is not limited to top-level nodes.
    return !isTopLevelOnly();
  }

  @Override
  protected CallTreeNode2 extractNode(NodeHolder root) {
    // Replaces the base lookup, so getCurrentCallTree computes the tree from the root, which must
    // be an ExecutionSiteResult.
    return computeAsyncTree((ExecutionSiteProcessor.ExecutionSiteResult)root);
  }

  @Override
  protected BacktraceSubview createTree() {
    return createAsyncPanel();
  }
}
