/*
 * Toolbar action labelled Search, with small and large find icons loaded when the class
 * initialises and a menu-shortcut F accelerator. Performing it calls startSearch on the supplied
 * handler.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class SearchAction extends ToolbarAction {
	public static final KeyStroke SHORTCUT = KeyStroke.getKeyStroke('F', KeyBindings.MENU_SHORTCUT_MASK);
	public static final Icon SMALL_ICON = IconLoader.getIcon("find_16.png");
	public static final Icon LARGE_ICON = IconLoader.getIcon("find_24.png");
	
	private QuickSearchHandler handler;

	public SearchAction(QuickSearchHandler handler) {
		this.handler = handler;
		putValue(NAME, "Search");
		putValue(SHORT_DESCRIPTION, "Start quick search");
		// Inside this class SMALL_ICON names the Icon field, not the inherited Action key, so the
		// key is written as a string.
		putValue("SmallIcon", SMALL_ICON);
		putValue("largeIcon", LARGE_ICON);
		putValue(ACCELERATOR_KEY, SHORTCUT);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		handler.startSearch();
	}
}
