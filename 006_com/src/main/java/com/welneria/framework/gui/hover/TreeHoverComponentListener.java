package com.welneria.framework.gui.hover;

import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.SwingUtilities;

/**
 * Re-hovers at the saved pointer position after the tree's geometry changes.
 */
class TreeHoverComponentListener extends ComponentAdapter {
	final TreeHover owner;
	
	TreeHoverComponentListener(TreeHover owner) {
		this.owner = owner;
	}

	/**
	 * Re-evaluates the hover at the last mouse position when the tree is resized.
	 */
	@Override
	public void componentResized(ComponentEvent e) {
		if (owner.enabled) {
			// convertPointFromScreen needs the tree to be showing, so a hidden tree just
			// dismisses.
			if(owner.lastScreenPoint != null && owner.tree.isShowing()){
			    Point evtOnComp = new Point(owner.lastScreenPoint);
		        SwingUtilities.convertPointFromScreen(evtOnComp, owner.tree);
		        int evtX = evtOnComp.x;
		        int evtY = evtOnComp.y;
		        owner.hoverAt(evtX,evtY);
			} else {
				owner.dismiss();
			}
		}
	}
	
	/**
	 * Re-evaluates the hover at the last mouse position when the tree is moved,
	 * e.g. scrolled in its viewport.
	 */
	@Override
	public void componentMoved(ComponentEvent e) {
		if (owner.enabled) {			
			// With no saved pointer there is nothing to re-hover, so the popup is only hidden.
			if(owner.lastScreenPoint == null){
				owner.dismiss();
			} else {
			    Point evtOnComp = new Point(owner.lastScreenPoint);
		        SwingUtilities.convertPointFromScreen(evtOnComp, owner.tree);
		        int evtX = evtOnComp.x;
		        int evtY = evtOnComp.y;
		        // Unlike componentResized, this does not check isShowing before converting the
		        // point.
		        owner.hoverAt(evtX,evtY);
			}
		}		
	}

}
