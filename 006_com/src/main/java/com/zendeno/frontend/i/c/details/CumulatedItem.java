/*
 * Path item that keeps the selected allocation node as row, separate from the node its path is
 * built from, and derives its cumulated state from that row.
 */
package com.zendeno.frontend.i.c.details;

import com.zendeno.frontend.memory.allocation.AllocationTreeNode;

class CumulatedItem extends PathItem
{
  private final AllocationTreeNode row;
  final CumulatedItemsSection owner8;

  public CumulatedItem(CumulatedItemsSection cumulatedItemsSection, AllocationTreeNode aAllocationTreeNode, AllocationTreeNode row)
  {
    super(cumulatedItemsSection, aAllocationTreeNode);
    owner8 = cumulatedItemsSection;
    this.row = row;
  }

  public boolean isCumulated()
  {
    return !row.isPinned();
  }

  @Override
  public String getText()
  {
    // The suffix appears only for an unpinned row when the section's isCumulate() is false.
    if (isCumulated()) {
      if (!owner8.isCumulate()) {
        return ", cumulated ";
      }
    }
    return "";
  }
}
