/*
 * Supplies fixed settings for the outgoing reference tree's rows. Nodes are expandable, show a
 * count and keep their insertion order unsorted. The view type reported is the outgoing tree.
 */
package com.zendeno.frontend.heapwalker.outgoing;

import com.zendeno.core.events.HeapInstance;
import com.zendeno.core.events.HeapItem;
import com.zendeno.core.events.ItemType;
import com.zendeno.frontend.references.ViewType;

public class ArrayOutgoingView extends ReferenceChildrenBase {

  public ArrayOutgoingView(ReferenceViewBase view) {
    super(view);
  }

  @Override
  public int getArrayLength(HeapItem item) {
    // Only object arrays report a length, through the HeapInstance cast. Any other item, including
    // primitive arrays, yields 0.
    return (item.getType() == ItemType.OBJECT_ARRAY) ? ((HeapInstance) item).getLength() : 0;
  }

  @Override
  protected boolean isExpandable() {
    return true;
  }

  @Override
  protected boolean showsCount() {
    return true;
  }

  @Override
  protected boolean isSorted() {
    return false;
  }

  @Override
  public ViewType getViewType() {
    return ViewType.TREE_OUTGOING;
  }
}
