package com.welneria.framework.gui.hover;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Wrapper for the necessities of showing the renderer.  Provides the 
 * data necessary for painting the renderer and forwarding mouse events
 * back to the tree.
 */
class TreeHoverTarget implements PopupSource {
	/**
	 * Adapts a TreeHover to the PopupSource interface used by Popup.
	 */
	final TreeHover owner;

	public TreeHoverTarget(TreeHover owner) {
		this.owner = owner;
	}
	
	@Override
	public Component getContent() {
		// Null for a missing or edited row.
		return owner.getHoverComponent();
	}

	/**
	 * Insure that mouse events are on the tree, with coordinates local to the tree.
	 */
	@Override
	public void forwardMouseEvent(MouseEvent e) {
		owner.forwardMouseEvent(e);
	}
	
	/**
	 * The tree.
	 */
	@Override
	public JComponent getAnchor() {
		return owner.tree;
	}
	
	@Override
	public JComponent getBackdrop() {
		// Null by default; TreeHover subclasses can supply a backdrop through getExtraComponent.
		return owner.getExtraComponent();
	}
}
