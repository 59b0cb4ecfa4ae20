package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * Menu item of an action that switches a mode on and off; it shows the mode's state as a check
 * mark. The state is set by the menu's popup listener each time the menu opens.
 */
public class ToggleActionMenuItem extends JCheckBoxMenuItem {

	public ToggleActionMenuItem(Action action) {
		super(action);
	}
}
