/*
 * One displayable allocation path: the constructor copies plain text and nodes from a tree node's
 * path into parallel names and nodes, ordered by the owner's isReversed().
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.zendeno.frontend.calltree2.CallTreeNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

public class PathItem
{
  String[] names;
  private List nodes;
  final ItemsSection owner;

  protected PathItem(ItemsSection itemsSection, AllocationTreeNode aAllocationTreeNode)
  {
    owner = itemsSection;

    // walk from the selected node up to (but excluding) the root
    TreeNode[] nodes = aAllocationTreeNode.getPath();
    names = new String[nodes.length - 1];
    this.nodes = new ArrayList(names.length);
    // Example: path [root, A, B, C] gives names [C, B, A] normally and [A, B, C] reversed; nodes
    // follows the same order.
    for (int i = 0; i < names.length; i++) {
      CallTreeNode node = (CallTreeNode) nodes[nodes.length - i - 1];
      names[itemsSection.isReversed() ? names.length - i - 1: i] = node.getPlainText();
      this.nodes.add(itemsSection.isReversed() ? 0 : i, node);
    }
  }

  public List getNodes()
  {
    return nodes;
  }

  public String getText()
  {
    return "";
  }
}
