/*
 * Keeps a see-through panel in step with the JIDE overlay it belongs to. Every repaint request is
 * passed on to OverlayableUtils, so the overlayable redraws as well. Changing the enabled state
 * repaints the container that holds a DefaultOverlayable parent.
 */
package com.welneria.framework.gui;

import com.welneria.framework.gui.undo.BasePanel;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.OverlayableUtils;

import java.awt.Container;

/**
 * Transparent panel that also repaints its overlayable when it is repainted
 * or its enabled state changes.
 */
public class OverlayPanel extends BasePanel {
	public OverlayPanel() {
		makeTransparent();
	}
	
	public OverlayPanel(int size) {
		super(size);
		makeTransparent();
	}

	private void makeTransparent() {
		setOpaque(false);
	}

	@Override
	public void repaint(long tm, int x, int y, int width, int height) {
		super.repaint(tm, x, y, width, height);
		OverlayableUtils.repaintOverlayable(this);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		Container parent = getParent();
		// This runs only when the direct parent is a DefaultOverlayable, and the repaint then goes
		// one level higher.
		if(parent instanceof DefaultOverlayable)
			parent.getParent().repaint();
	}
}
