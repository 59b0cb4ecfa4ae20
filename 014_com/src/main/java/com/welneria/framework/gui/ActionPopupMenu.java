/*
 * Popup menu whose two add overloads clear the tooltip of the item they add, so an item built from
 * an Action shows no short-description tooltip.
 */
package com.welneria.framework.gui;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

@SuppressWarnings("serial")
public class ActionPopupMenu extends JPopupMenu {
	
	public JMenuItem add(JMenuItem menuItem) {
		super.add(menuItem);
		
		menuItem.setToolTipText(null);
		
		return menuItem;
	}
	
	public JMenuItem add(Action action) {
		JMenuItem item = super.add(action);
		
		item.setToolTipText(null);
		
		return item;
	}
}
