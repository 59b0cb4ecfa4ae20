package com.welneria.framework.gui;

import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

/**
 * Abstract base class for an action menu item.
 */
public abstract class ActionMenuItem extends JMenuItem implements ActionListener {

	/**
	 * Constructs an action menu item
	 */
	protected ActionMenuItem() {
		registerListener();
	}

	/**
	 * Constructs an action menu item with an icon
	 */
	protected ActionMenuItem(Icon icon) {
		super(icon);
		registerListener();
	}

	/**
	 * Constructs an action menu item with an name
	 */
	protected ActionMenuItem(String name) {
		super(name);
		registerListener();
	}

	/**
	 * Constructs an action menu item with an action
	 */
	protected ActionMenuItem(Action action) {
		super(action);
		registerListener();
	}

	/**
	 * Constructs an action menu item with a name and an icon
	 */
	protected ActionMenuItem(String name, Icon icon) {
		super(name, icon);
		registerListener();
	}

	/**
	 * Constructs an action menu item with a name and a mnemonic
	 */
	protected ActionMenuItem(String name, int mnemonic) {
		super(name, mnemonic);
		registerListener();
	}

	private void registerListener() {
		// The item listens to itself, so subclasses handle clicks in actionPerformed, and every
		// constructor registers this listener exactly once.
		this.addActionListener(this);
	}
}
