/*
 * Any key press while hovering is enabled closes the expanded cell.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ControllerKeyListener extends KeyAdapter {
	final TableHoverController owner;
	
	ControllerKeyListener(TableHoverController owner) {
		this.owner = owner;
	}	
	
	@Override
	public void keyPressed(KeyEvent e) {
		if (owner.enabled) {
			owner.dismiss();
			// Stopping the timer keeps a pending delay from reopening the popup after typing.
			owner.hoverTimer.stop();
		}
	}
}
