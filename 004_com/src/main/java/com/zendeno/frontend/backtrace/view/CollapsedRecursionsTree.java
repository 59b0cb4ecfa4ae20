/*
 * Header panel for the collapsed recursions analysis. It describes an entry by how many recursions
 * were collapsed, explains the merging rule, and puts a recursion legend icon ahead of the rows
 * added by the superclass.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.recursion.CollapsedRecursionEntry;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.tree.LegendIcons;
import com.zendeno.frontend.calltree2.CallTreeContext;

import javax.swing.JLabel;

public class CollapsedRecursionsTree extends TitledNodePanel<CollapsedRecursionEntry> {
  public CollapsedRecursionsTree(MainWindow context, CallTreeContext callTreeSettings, CollapsedRecursionsView callTreeView) {
    super(context, callTreeSettings, callTreeView);
  }

  @Override
  protected String describeEntry(CollapsedRecursionEntry node) {
    return FrontendMessages.getBoldArgumentsHtml("0.recursions.were.collapsed", node.getCollapsedCount());
  }

  @Override
  protected String getDescription() {
    return FrontendMessages.getHtml("collapsed.recursions.description",
              "If a node is found that has already been called in the same call stack, the descendant nodes of the call tree are merged into that parent node. Nodes with recursive calls and merged nodes are indicated separately.<p>It is not necessary that the intermediate nodes form a repeating sequence.</p>");
  }

  @Override
  protected void addRows() {
    // The icon is added before super.addRows() so it comes ahead of the superclass's rows.
    add(new JLabel(LegendIcons.RECURSION), "spanx, split");
    super.addRows();
  }
}
