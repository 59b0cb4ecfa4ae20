/*
 * Cancels hovering on a ListHoverHandler when its own list changes showing state and is no longer
 * shown.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class PopupHierarchyListener implements HierarchyListener {
    final ListHoverHandler owner;

    PopupHierarchyListener(ListHoverHandler handler) {
        this.owner = handler;
    }

    public void hierarchyChanged(HierarchyEvent e) {
        // 4 is the SHOWING_CHANGED flag
        if (this.owner.enabled && e.getChanged() == this.owner.list && (e.getChangeFlags() & 4) != 0) {
            // Only the hide transition acts here. Clearing screenPoint also stops
            // PopupBoundsListener from recomputing hover for a stale pointer.
            if (!this.owner.list.isShowing()) {
                this.owner.showTimer.stop();
                this.owner.dismiss();
                this.owner.screenPoint = null;
            }
        }
    }
}
