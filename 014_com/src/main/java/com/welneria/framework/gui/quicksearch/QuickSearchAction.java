/*
 * Wraps a quick-search request as a toolbar action labelled Find, with a search icon and a
 * menu-mask F accelerator. Performing it only calls startSearch on the handler given at
 * construction.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class QuickSearchAction extends ToolbarAction {
	public static final KeyStroke SHORTCUT = KeyStroke.getKeyStroke('F', KeyBindings.MENU_MASK);
	private static final Object ACTION_KEY = "quickSearch";
	
	private QuickSearchHandler handler;
	
	public QuickSearchAction(QuickSearchHandler handler) {
		this.handler = handler;
		putValue(NAME, "Find");
		putValue(SMALL_ICON, IconLoader.searchIcon16);
		putValue(SHORT_DESCRIPTION, "Find text in the current view");
		putValue(ACCELERATOR_KEY, SHORTCUT);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		handler.startSearch();
	}

	/**
	 * Puts the F shortcut in the component's focused input map under the shared key and maps that
	 * key to this action, so the shortcut fires only while that component itself has focus.
	 */
	public void bindTo(JComponent c) {
		c.getInputMap(JComponent.WHEN_FOCUSED).put(SHORTCUT, ACTION_KEY);
		c.getActionMap().put(ACTION_KEY, this);
	}
}
