/*
 * Popup menu that clears the tooltip of each item added through add(JMenuItem) or add(Action),
 * including any tooltip the item took from its action.
 */
package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * {@link JPopupMenu} that drops tooltips on context menu items.
 *
 */
public class ToolTipFreePopupMenu extends JPopupMenu {
	@Override
	public JMenuItem add(JMenuItem menuItem) {
		super.add(menuItem);
		menuItem.setToolTipText(null);
		return menuItem;
	}

	@Override
	public JMenuItem add(Action action) {
		JMenuItem item = super.add(action);
		item.setToolTipText(null);
		return item;
	}
}
