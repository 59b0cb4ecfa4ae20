/*
 * Tabbed pane that makes tab contents and tab components transparent, uses a scrolling tab layout,
 * and moves focus when a tab is chosen with the mouse. processMouseEvent records whether a button
 * is down, and the change listener transfers focus only while it is. Selection changes by keyboard
 * or by code leave focus alone.
 */
package com.welneria.framework.gui;

import com.formdev.flatlaf.extras.components.FlatTabbedPane;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;

/**
 * A specialization of the standard tabbed pane that transfers focus to the selected tab's component when one of the tab buttons is selected. This
 * will only work when the user clicks the tab (as opposed to keyboard actions).
 */
public class FocusAwareTabbedPane extends FlatTabbedPane {

	/**
	 * True from a mouse press on this pane until the matching release.
	 */
	private boolean mouseDown;

	public FocusAwareTabbedPane() {
		this(TOP);
	}
	
	public FocusAwareTabbedPane(int tabPlacement) {
		super();
		setTabPlacement(tabPlacement);
		installChangeListener();
		// Enables mouse events so processMouseEvent receives them even when no mouse listener is
		// registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
	}

	@Override
	public void setTabComponentAt(int index, Component component) {
		applyStyle(component);
		super.setTabComponentAt(index, component);
	}

	@Override
	public void insertTab(String title, Icon icon, Component component, String tip, int index) {
		applyStyle(component);
		super.insertTab(title, icon, component, tip, index);
	}
	
	@Override
	public void setBackground(Color bg) {
		super.setBackground(bg);
		// Every child component is made transparent again after each background change.
		for (Component c : getComponents()) {
			applyStyle(c);
		}
	}
	
	private void applyStyle(Component c) {
		if (c instanceof JComponent) {
			JComponent jc = (JComponent) c;
			SwingUtils.makeTransparent(jc);
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		int id = e.getID();
		if (id == MouseEvent.MOUSE_PRESSED) {
			// Set before super handles the press, because the tab selection and its change
			// listener run inside that call.
			mouseDown = true;
		}
		super.processMouseEvent(e);
		if (id == MouseEvent.MOUSE_RELEASED) {
			// Cleared only after super has handled the release.
			mouseDown = false;
		}
	}

	private void installChangeListener() {
		addChangeListener(new javax.swing.event.ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				if (mouseDown) {
					transferSelectedFocus();
				}
			}
		});
	}

	private void transferSelectedFocus() {
		getSelectedComponent().transferFocus();
	}
}
