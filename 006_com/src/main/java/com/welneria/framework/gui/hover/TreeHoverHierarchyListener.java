/*
 * Tears the tree hover down when the tree stops showing.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class TreeHoverHierarchyListener implements HierarchyListener {
	final TreeHover owner;
	
	TreeHoverHierarchyListener(TreeHover owner) {
		this.owner = owner;
	}
	
	/**
	 * Stops the hover timer if the tree is no longer showing.
	 */
	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// Reacts only when the tree itself is the changed component and the change bits include
		// SHOWING_CHANGED.
		if (owner.enabled && e.getChanged() == owner.tree
				&& (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
			if (!owner.tree.isShowing()) {
				owner.hoverTimer.stop();
				owner.dismiss();
				// With lastScreenPoint null, later move events dismiss instead of re-hovering at a
				// stale point.
				owner.lastScreenPoint = null;
			}				
        }
	}
	
}
