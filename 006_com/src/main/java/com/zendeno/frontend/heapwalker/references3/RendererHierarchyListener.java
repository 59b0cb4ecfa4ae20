package com.zendeno.frontend.heapwalker.references3;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

/**
 * Adds the string renderer of an AbstractReferenceRenderer to the component the renderer is placed
 * in, so it can paint there too.
 */
class RendererHierarchyListener implements HierarchyListener {

    final AbstractReferenceRenderer owner;

    RendererHierarchyListener(AbstractReferenceRenderer owner) {
        this.owner = owner;
    }

    @Override
    public void hierarchyChanged(HierarchyEvent event) {
        // Only parent changes count; other hierarchy events are ignored.
        if ((event.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0) {
            event.getChangedParent().add(owner.stringRenderer);
        }
    }
}
