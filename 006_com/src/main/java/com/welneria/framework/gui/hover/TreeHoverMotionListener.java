package com.welneria.framework.gui.hover;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.SwingUtilities;

/**
 * Tracks the pointer and starts the delay timer whenever it enters a new row that is cut off.
 */
class TreeHoverMotionListener extends MouseMotionAdapter {
	final TreeHover owner;
	
	TreeHoverMotionListener(TreeHover owner) {
		this.owner = owner;
	}
	
	/**
	 * Called when the mouse moves; hides the renderer and stops the timer if the
	 * mouse left the hover row.  If the user moves the mouse onto another row that
	 * is cut off, then the hoverTimer is restarted.
	 */
	@Override
	public void mouseMoved(MouseEvent event) {
    	if (owner.enabled) {
            Point evtOnScreen = new Point(event.getPoint());
            SwingUtilities.convertPointToScreen(evtOnScreen, owner.tree);
            // Stored in screen coordinates so that later resize or move events can convert it back
            // after the tree has shifted.
            owner.lastScreenPoint = evtOnScreen;

            int evtX = event.getX();
            int evtY = event.getY();
	        int row = owner.tree.getRowForLocation(evtX, evtY);

	        // if the mouse left the hover row then hide the popup and stop the timer
	        if (owner.shouldDismiss(row,evtX,evtY)) {
                owner.dismiss();
                owner.hoverTimer.stop();
            }

	        if(owner.isNewHoverRow(row,evtX,evtY) ){
                owner.setHoverRow(row,evtX,evtY);

                // recompute the padding for the new row
                owner.updatePadding();

                if (owner.needsPadding(owner.padding, owner.hoverRow, owner.threshold)) {
                    // Restarting the timer means the delay starts over on each new row.
                    owner.hoverTimer.restart();
                }
            } else {
                // Keeps the row up to date even when the pointer moves to no row, where the row is
                // -1.
                owner.setHoverRow(row,evtX,evtY);
            }
    	}
	}

    /* 
     * The user is dragging us, so stop the hover.
     */
	@Override
	public void mouseDragged(MouseEvent event) {
		if (owner.enabled) {
			owner.dismiss();
			owner.hoverTimer.stop();
		}
	}	

}
