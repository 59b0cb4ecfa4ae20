/*
 * Refreshes a popup menu each time it is about to appear: every item whose action is an
 * EditorAction gets its enabled state recomputed, and checkbox items are also passed back to that
 * action to configure. Hiding and cancelling the popup do nothing.
 */
package com.beldarex.ui;

import com.beldarex.ui.actions.EditorAction;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupMenuStateListener implements PopupMenuListener {

	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// The cast assumes the listener is registered on a JPopupMenu, as
		// ScriptEditorPane.createPopupMenu does.
		updateMenuItems((JPopupMenu)e.getSource());
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {}
	
	/**
	 * Update enabled state of all menu items.
	 */
	@SuppressWarnings("rawtypes")
	private void updateMenuItems(JPopupMenu popupMenu) {
		// Only the popup's direct children are visited; items inside a nested submenu are not
		// refreshed.
		for(Component c : popupMenu.getComponents()) {
			if(c instanceof JMenuItem) {
				JMenuItem menuItem = (JMenuItem)c;
				Action action = menuItem.getAction();
				if(action instanceof EditorAction) {
					EditorAction editorAction = (EditorAction)action;
					editorAction.updateEnabled();
					if(menuItem instanceof JCheckBoxMenuItem) {
						editorAction.configureMenuItem((JCheckBoxMenuItem) menuItem);
					}
				}
			}
		}
	}

}
