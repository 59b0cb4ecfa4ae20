/*
 * Toolbar action that tells its selector to rename the selected entry. The caller supplies the
 * name and tooltip, and the action carries the named icon.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Shortcuts;
import com.welneria.framework.gui.selector.Selector;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class SelectorNamedAction extends SelectorAction<Selector> {

	/**
	 * Reuses the shared default stroke from Shortcuts instead of building its own.
	 */
	public static final KeyStroke shortcutKey = Shortcuts.DEFAULT_KEY;

	public SelectorNamedAction(Selector selector, String actionName, String shortDescription) {
		super(selector);
		setActionName(actionName);
		this.putValue(SHORT_DESCRIPTION, shortDescription);
		Icons.NAMED.bindTo(this);
		this.putValue(ACCELERATOR_KEY, shortcutKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getSelector().renameSelected();
	}

}
