/*
 * Scroll pane that never shows scroll bars, drops its mouse wheel listeners, and lets its height
 * follow the view's preferred height. It listens to the view, and on each view resize it sets its
 * own height to its preferred height. getPreferredSize derives that height by first copying the
 * view's preferred size onto the viewport.
 */
package com.welneria.framework.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Simple scroll pane that never shows scrollbars and ignores the mouse wheel. This scroll pane
 * just hosts another component and its height follows the preferred height of the content component.
 * 
 */
public class PlainScrollPane extends JScrollPane implements ComponentListener {
	
	public PlainScrollPane() {
		super();
		initScrollPane();
	}

	public PlainScrollPane(Component component) {
		super(component);
		initScrollPane();
	}

	public PlainScrollPane(Component component, int verticalPolicy, int horizontalPolicy) {
		super(component, verticalPolicy, horizontalPolicy);
		initScrollPane();
	}

	public PlainScrollPane(int verticalPolicy, int horizontalPolicy) {
		super(verticalPolicy, horizontalPolicy);
		initScrollPane();
	}

	private void initScrollPane() {
		setBorder(BorderFactory.createLineBorder(Color.GRAY));
		setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
		setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
		getViewport().getView().addComponentListener(this);
		
		removeWheelListeners();
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// A look-and-feel change installs a new UI delegate, which can add its wheel listener
		// back, so wheel listeners are removed again.
		removeWheelListeners();
	}

	private void removeWheelListeners() {
		MouseWheelListener[] wheelListeners = getMouseWheelListeners();
		for (MouseWheelListener listener : wheelListeners) {
			removeMouseWheelListener(listener);
		}
	}

	@Override
	public void componentResized(ComponentEvent evt) {
		// Keeps the current width and takes the height from getPreferredSize, so a taller view
		// makes the pane taller instead of scrollable.
		setSize(getSize().width, getPreferredSize().height);
	}

	@Override
	public void componentMoved(ComponentEvent evt) {
	}

	@Override
	public void componentShown(ComponentEvent evt) {
	}

	@Override
	public void componentHidden(ComponentEvent evt) {
	}

	@Override
	public Dimension getPreferredSize() {
		getViewport().setPreferredSize(getViewport().getView().getPreferredSize());
		return super.getPreferredSize();
	}
}
