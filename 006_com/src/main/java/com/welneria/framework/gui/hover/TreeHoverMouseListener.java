/*
 * Ends or refreshes the hover in response to mouse exits and presses on the tree.
 */
package com.welneria.framework.gui.hover;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class TreeHoverMouseListener extends MouseAdapter {
	final TreeHover owner;
	
	TreeHoverMouseListener(TreeHover owner) {
		this.owner = owner;
	}
	
    @Override
    public void mouseExited(MouseEvent event) {
    	if (owner.enabled) {
	        // Any exit cancels a pending show.
	        owner.hoverTimer.stop();
	        // Exits whose point still lies inside the tree's visible area keep the hover row and
	        // last point. Only a real exit resets them.
	        if (!owner.tree.getVisibleRect().contains(event.getPoint())) {
	            owner.reset();
	        }
    	}
    }

    @Override
    public void mousePressed(MouseEvent event) {
    	if (owner.enabled) {
	        if (owner.popup != null && owner.popup.isShown()) {
	            // A press may change selection or focus, which getHoverComponent passes to the
	            // renderer.
	            owner.popup.repaint();
	        }
    	}
	}	
}
