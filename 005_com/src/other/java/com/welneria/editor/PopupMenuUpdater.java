/*
 * Refreshes editor actions whenever a popup menu is about to open, walking nested submenus
 * recursively.
 */
package com.welneria.editor;

import com.welneria.editor.action2.EditorAction;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupMenuUpdater implements PopupMenuListener
{
	public void popupMenuWillBecomeVisible(PopupMenuEvent e)
	{
		updateMenuItems((JPopupMenu) e.getSource());
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
	{
	}

	public void popupMenuCanceled(PopupMenuEvent e)
	{
	}

	/**
	 * Only items whose action is an EditorAction are updated: their enabled state is always
	 * refreshed, and their check state too for check box items; other components are skipped.
	 */
	private void updateMenuItems(JPopupMenu menu)
	{
		for(Component component : menu.getComponents())
		{
			if(component instanceof JMenu)
			{
				// Submenus are walked through their own popup menus.
				updateMenuItems(((JMenu) component).getPopupMenu());
			}
			else if(component instanceof JMenuItem)
			{
				JMenuItem item = (JMenuItem) component;
				Action action = item.getAction();
				if(action instanceof EditorAction)
				{
					EditorAction action2 = (EditorAction)action;
					action2.updateEnabled();
					if(item instanceof JCheckBoxMenuItem)
					{
						action2.updateCheckBoxMenuItem((JCheckBoxMenuItem)item);
					}
				}
			}
		}
	}
}
