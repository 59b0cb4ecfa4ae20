/*
 * Child provider for the outgoing reference tree. It counts the direct references of an object,
 * requests synchronous loading only, and reports the TREE_OUTGOING filter.
 */
package com.zendeno.frontend.references.nodes;

import com.zendeno.core.model.ArrayDump;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.data.TypeTag;
import com.zendeno.frontend.heapwalker.references.ReferenceView;

public class OutgoingElementsProvider extends AbstractReferenceList
{
  public OutgoingElementsProvider(AbstractReferenceTreeView view)
  {
    super(view);
  }
  
  public int countReferences(HeapItemDump referrer)
  {
    // Only object arrays report a count, equal to their element count. Instances, classes,
    // primitive arrays and all other types give 0.
    if (referrer.getType() == TypeTag.OBJECT_ARRAY)
    {
      ArrayDump array = (ArrayDump) referrer;
      return array.getElementCount();
    }
    else
      return 0;
  }
  
  /**
   * Together with isAsyncRequested returning false, this makes loading synchronous only.
   */
  protected boolean isSyncRequested()
  {
    return true;
  }
  
  protected boolean isAsyncRequested()
  {
    return false;
  }

  public ReferenceView getFilter()
  {
    return ReferenceView.TREE_OUTGOING;
  }
}
