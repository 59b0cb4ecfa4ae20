/*
 * Options subview for the collapsed-recursions tree: it labels the number of collapsed recursions
 * from the cluster result, explains the merge rule, and puts a recursion icon in front of the base
 * components.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.tree.ClusterTreeBuilder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.NodeIcons;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.views.calltree.tree.CallTreeView;

import javax.swing.JLabel;

public class CollapsedRecursionsPanel extends BacktraceSubview<ClusterTreeBuilder.TreeResult> {
  public CollapsedRecursionsPanel(FrontendContext context, CallTreeView callTreeView, CollapsedRecursionsView basePanel) {
    super(context, callTreeView, basePanel);
  }

  @Override
  protected String getCountLabel(ClusterTreeBuilder.TreeResult result) {
    // The result's node count becomes the bold argument of the message.
    return CommonMessages.getBoldArgumentsHtml("0.recursions.were.collapsed", result.getNodeCount());
  }

  @Override
  protected String getDescription() {
    return CommonMessages.getHtml("collapsed.recursions.description", "If a node is found that has already been called in the same call stack, the descendant nodes of the call tree are merged into that parent node. Nodes with recursive calls and merged nodes are indicated separately.<p>It is not necessary that the intermediate nodes form a repeating sequence.</p>");
  }

  @Override
  protected void addComponents() {
    // Added before super.addComponents so the icon comes first, ahead of the base label and
    // controls.
    add(new JLabel(NodeIcons.recursionIcon), "spanx, split");
    super.addComponents();
  }
}
