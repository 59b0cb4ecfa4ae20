package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Wrapper for the necessities of showing the renderer.  Provides the 
 * data necessary for painting the renderer and forwarding mouse events
 * back to the table.
 */
class TableHoverTarget implements PopupSource {
	/**
	 * Every method reads the controller's current state, so the target always reflects the latest
	 * hovered cell.
	 */
	final TableHoverController owner;
	
	TableHoverTarget(TableHoverController owner) {
		this.owner = owner;
	}
	
	@Override
	public Component getContent() {
		return owner.getRendererComponent();
	}
	
	/**
	 * Returns the controller's field as is; callers should not modify the returned Dimension.
	 */
	public Dimension getPopupSize() {
		return owner.popupSize;
	}
	
	/**
	 * Passes mouse events on to the table.
	 */
	@Override
	public void forwardMouseEvent(MouseEvent e) {
		owner.dispatchMouseEvent(e);
	}
	
	/**
	 * The table.
	 */
	@Override
	public JComponent getAnchor() {
		return owner.table;
	}
	
	@Override
	public JComponent getBackdrop() {
		// Tables have no backdrop component.
		return null;
	}
}
