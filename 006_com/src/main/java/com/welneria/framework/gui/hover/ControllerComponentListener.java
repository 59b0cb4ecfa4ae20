package com.welneria.framework.gui.hover;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Keeps the expanded cell in step with the table's geometry while hovering is enabled.
 */
class ControllerComponentListener extends ComponentAdapter {
	final TableHoverController owner;
	
	ControllerComponentListener(TableHoverController owner) {
		this.owner = owner;
	}
	
	/**
	 * Re-evaluates the hover when the table is resized.
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		if (owner.enabled) {
			owner.updateHover();			
		}
	}

	/**
	 * Re-evaluates the hover when the table is moved, e.g. scrolled in its viewport.
	 */
	@Override
	public void componentMoved(ComponentEvent e) {
		if (owner.enabled) {
			owner.updateHover();						
		}
	}
}
