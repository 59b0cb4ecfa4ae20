/*
 * Scroll pane that shows no scroll bars, ignores the mouse wheel and sizes itself to its whole
 * view; every constructor ends in initScrollPane.
 */
package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseWheelListener;

import javax.swing.ScrollPaneConstants;

public class NoWheelScrollPane extends ScrollPane {

	public NoWheelScrollPane() {
		super();
		initScrollPane();
	}

	public NoWheelScrollPane(Component component) {
		super(component);
		initScrollPane();
	}

	public NoWheelScrollPane(Component component, int vsbPolicy, int hsbPolicy) {
		super(component, vsbPolicy, hsbPolicy);
		initScrollPane();
	}

	public NoWheelScrollPane(int vsbPolicy, int hsbPolicy) {
		super(vsbPolicy, hsbPolicy);
		initScrollPane();
	}

	private void initScrollPane() {
		setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		removeWheelListeners();
	}

	/*
	 * Prevent scroll wheel from working on the scroll pane
	 */
	private void removeWheelListeners() {
		for (MouseWheelListener l : getMouseWheelListeners()) {
			removeMouseWheelListener(l);
		}
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// Installing a new UI delegate can add wheel listeners again, so they are stripped after
		// every updateUI.
		removeWheelListeners();
	}

	@Override
	public Dimension getPreferredSize() {
		// Copying the view's preferred size onto the viewport makes the pane ask for the full
		// content size; a view must be set, or this throws.
		getViewport().setPreferredSize(getViewport().getView().getPreferredSize());
		return super.getPreferredSize();
	}
}
