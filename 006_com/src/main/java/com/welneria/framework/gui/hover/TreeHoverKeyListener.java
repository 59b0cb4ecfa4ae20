/*
 * Closes the expanded row on any key press while hovering is enabled.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TreeHoverKeyListener extends KeyAdapter {
	final TreeHover owner;
	
	TreeHoverKeyListener(TreeHover owner) {
		this.owner = owner;
	}	
	
	@Override
	public void keyPressed(KeyEvent e) {
		if (owner.enabled) {
			owner.dismiss();
			// Stopping the timer cancels a popup that is still waiting for its delay.
			owner.hoverTimer.stop();
		}
	}
}
