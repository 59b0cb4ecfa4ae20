/*
 * Watches the table's hierarchy and tears the hover down once the table stops showing.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

class ControllerHierarchyListener implements HierarchyListener {
	final TableHoverController owner;
	
	ControllerHierarchyListener(TableHoverController owner) {
		this.owner = owner;
	}
	
	/**
	 * Stops the hover timer if the table is no longer showing.
	 */
	@Override
	public void hierarchyChanged(HierarchyEvent e) {
		// Acts only when the table itself is the changed component and the showing flag is among
		// the change bits.
		if (owner.enabled && e.getChanged() == owner.table
				&& (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
			if (!owner.table.isShowing()) {
				owner.hoverTimer.stop();
				owner.dismiss();
				// Clearing the stored mouse point leaves no old position to hover at later.
				owner.mousePoint = null;
			}				
		}		
	}
	
}
