/*
 * Allocation-path section whose items track whether each selected node is cumulated, meaning not
 * pinned. It passes one combined flag to the superclass, builds pinned items from the parent node,
 * and marks unpinned items in XML.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

import org.jdom2.Element;

public class CumulatedItemsSection extends AllocationCallTree
{
  private static boolean allCumulated(AllocationTreeNode[] aAllocationTreeNodes)
  {
    // Examples: [unpinned, unpinned] gives true, [unpinned, pinned] stops at the second node with
    // false, all pinned gives false, and an empty array gives false.
    Boolean previousFlag = null;
    for (AllocationTreeNode node: aAllocationTreeNodes) {
      boolean flag = !node.isPinned();
      if (previousFlag != null && previousFlag.booleanValue() != flag) {
        return false;
      }
      previousFlag = flag;
    }
    return previousFlag == null ? false : previousFlag.booleanValue();
  }

  public CumulatedItemsSection(GroupingType aggregation, AllocationTreeNode[] aAllocationTreeNodes, HeapWalkerView heapWalkerView)
  {
    super(aggregation, aAllocationTreeNodes, allCumulated(aAllocationTreeNodes), heapWalkerView);
  }

  @Override
  protected PathItem createItem(AllocationTreeNode[] aAllocationTreeNodes, int i)
  {
    AllocationTreeNode node = aAllocationTreeNodes[i];
    AllocationTreeNode n2;
    // An unpinned node is its own path start; a pinned one starts from its parent, which must be
    // an AllocationTreeNode or the cast fails.
    if (!node.isPinned()) {
      n2 = node;
    } else {
      n2 = (AllocationTreeNode) node.getParent();
    }
    return new CumulatedItem(this, n2, node);
  }

  @Override
  protected void addXmlItemAttributes(Element element, PathItem pathItem)
  {
    super.addXmlItemAttributes(element, pathItem);
    if (((CumulatedItem) pathItem).isCumulated()) {
      if (!isCumulate()) {
        element.setAttribute("cumulate", "true");
      }
    }
  }
}
