package com.welneria.framework.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JList;

/**
 * A list that repaints its selected rows when it gains or loses the focus, so renderers that
 * draw the selection differently with and without focus (by asking hasFocus) stay current.
 */
public class FocusAwareList<E> extends JList<E> {

	public FocusAwareList() {
		addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				repaintSelection();
			}

			@Override
			public void focusLost(FocusEvent e) {
				repaintSelection();
			}
		});
	}

	private void repaintSelection() {
		int min = getMinSelectionIndex();
		int max = getMaxSelectionIndex();
		if (min >= 0 && max >= 0 && max < getModel().getSize())
			repaint(getCellBounds(min, max));
	}
}
