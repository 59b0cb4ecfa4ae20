/*
 * Toolbar action that tells its selector to edit the selected entry when fired. The caller
 * supplies the name and tooltip, and the action carries the edit icon and Alt+E.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class SelectorStatusAction extends SelectorAction<Selector> {

	public static final KeyStroke editKey = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyEvent.ALT_DOWN_MASK);

	public SelectorStatusAction(Selector selector, String actionName, String shortDescription) {
		super(selector);
		setActionName(actionName);
		this.putValue(SHORT_DESCRIPTION, shortDescription);
		Icons.EDIT.bindTo(this);
		this.putValue(ACCELERATOR_KEY, editKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getSelector().editSelected();
	}
}
