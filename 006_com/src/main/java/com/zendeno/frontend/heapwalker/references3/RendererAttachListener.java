/*
 * Hierarchy listener that, when its renderer gets a new parent, adds the renderer's
 * CutoffCellRenderer delegate to that container as well.
 */
package com.zendeno.frontend.heapwalker.references3;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class RendererAttachListener implements HierarchyListener {
    //~ Instance fields ------------------------------------------------------------------------------------------------

    final ReferenceCellRenderer owner;

    //~ Constructors ---------------------------------------------------------------------------------------------------

    RendererAttachListener(ReferenceCellRenderer owner) {
        this.owner = owner;
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    public void hierarchyChanged(HierarchyEvent event) {
        // Only parent changes are handled; other hierarchy events, such as showing or
        // displayability changes, are ignored.
        if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
            event.getChangedParent().add(owner.defaultRenderer);
        }
    }
}
