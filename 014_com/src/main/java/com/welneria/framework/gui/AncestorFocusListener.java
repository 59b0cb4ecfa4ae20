/*
 * Gives a component keyboard focus once it is added to an ancestor: Swing calls ancestorAdded,
 * which requests focus within the window and, by default, unregisters this listener.
 */
package com.welneria.framework.gui;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Requests focus for a component when it is added to a visible hierarchy.
 */
public class AncestorFocusListener implements AncestorListener {
	private boolean removeAfterFocus;

	public AncestorFocusListener() {
		this(true);
	}

	public AncestorFocusListener(boolean removeAfterFocus) {
		this.removeAfterFocus = removeAfterFocus;
	}

	public void ancestorAdded(AncestorEvent event) {
		JComponent component = event.getComponent();
		component.requestFocusInWindow();
		// With false, focus is requested again on every later ancestor addition.
		if (removeAfterFocus) {
			component.removeAncestorListener(this);
		}
	}

	public void ancestorMoved(AncestorEvent event) {
	}

	public void ancestorRemoved(AncestorEvent event) {
	}
}
