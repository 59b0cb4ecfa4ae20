/*
 * Refreshes menu items just before a popup opens. Each direct child item whose action is an
 * EditorActionItem gets update(), and check-box items also get their selection set from the
 * action. Items in nested submenus are not visited from this popup, and closing or cancelling does
 * nothing.
 */
package com.welneria.editor.ui;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.welneria.editor.ui.action.EditorActionItem;

public class PopupMenuCheckListener implements PopupMenuListener {

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
		JPopupMenu menu = (JPopupMenu)event.getSource();
		refreshMenuItems(menu);
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
		
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent event) {
	}
	
	private void refreshMenuItems(JPopupMenu menu) {
		for (Component comp : menu.getComponents()) {
			if (comp instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem)comp;
				// Items without an action, or with another action type, are left unchanged.
				Action action = menuItem.getAction();
				if (action instanceof EditorActionItem) {
					EditorActionItem actionItem = (EditorActionItem)action;
					actionItem.update();
					if (menuItem instanceof JCheckBoxMenuItem) {
						actionItem.updateSelection((JCheckBoxMenuItem)menuItem);
					}
				}
			}
			
		}
	}
	
}
