/*
 * Hierarchy listener that, when its owner is placed in a new parent, adds the owner's
 * stringRenderer to that container too.
 */
package com.zendeno.frontend.heapwalker.references3;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class NodeAttachListener implements HierarchyListener {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    final AbstractReferenceRenderer owner;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    NodeAttachListener(AbstractReferenceRenderer owner) {
        this.owner = owner;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public void hierarchyChanged(HierarchyEvent event) {
        // Only parent changes are handled; other hierarchy events, such as showing or
        // displayability changes, are ignored.
        if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
            event.getChangedParent().add(owner.stringRenderer);
        }
    }
}
