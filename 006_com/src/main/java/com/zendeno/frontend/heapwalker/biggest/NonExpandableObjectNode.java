/*
 * Represents an outgoing reference node whose object is not offered for expansion; it reuses
 * OutgoingReferenceNode for everything else.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.core.model.HeapItemDump;
import com.zendeno.core.model.ReferenceEntry;
import com.zendeno.frontend.heapwalker.references3.OutgoingReferenceNode;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;

/**
 * Outgoing reference that cannot have children.
 */
public class NonExpandableObjectNode extends OutgoingReferenceNode  {
  
  /**
   * @see OutgoingReferenceNode#OutgoingReferenceNode(com.zendeno.core.model.HeapItemDump, com.zendeno.core.model.ReferenceEntry, com.zendeno.frontend.selection.view.AbstractSelectionPanel)
   */
  public NonExpandableObjectNode(HeapItemDump object,
                                 ReferenceEntry ref,
                                 AbstractSelectionPanel owner) {
    super(object, ref, owner);
  }
  
  /* (non-Javadoc)
   * @see com.zendeno.frontend.heapwalker.references3.OutgoingReferenceNode#isExpandable()
   */
  @Override
  protected boolean isExpandable() {
    // Returns false for every object and reference; this override is the class's only difference
    // from OutgoingReferenceNode.
    return false;
  }
}
