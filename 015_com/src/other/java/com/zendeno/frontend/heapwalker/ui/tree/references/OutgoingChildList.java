/*
 * Sets the child-list policy for the outgoing tree: it is sortable, expandable and not leaf-only,
 * and it reports the outgoing tree type.
 */
package com.zendeno.frontend.heapwalker.ui.tree.references;

import com.zendeno.core.heap.HeapObject;
import com.zendeno.core.heap.ObjectArray;
import com.zendeno.core.heap.ObjectKind;
import com.zendeno.frontend.heapwalker.ui.tree.references.TreeType;

public class OutgoingChildList extends IncomingTreeBase
{
  public OutgoingChildList(ReferenceTreeView referenceTreeView) {
    super(referenceTreeView);
  }

  @Override
  public int countChildren(HeapObject object)
  {
    // Only object arrays report children, one per slot, so an array of length 5 gives 5; every
    // other kind gives 0.
    if (object.getKind() == ObjectKind.OBJECT_ARRAY)
    {
      ObjectArray oArray = (ObjectArray) object;
      return oArray.getLength();
    }
    return 0;
  }

  @Override
  protected boolean isSortable()
  {
    return true;
  }

  @Override
  protected boolean isExpandable()
  {
    return true;
  }

  @Override
  protected boolean isLeafOnly()
  {
    return false;
  }

  @Override
  public TreeType getTreeType()
  {
    return TreeType.TREE_OUTGOING;
  }

}
