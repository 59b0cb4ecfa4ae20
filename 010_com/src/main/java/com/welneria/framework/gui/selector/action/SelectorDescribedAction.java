/*
 * Toolbar action that tells its selector to duplicate the selected entry when fired. The caller
 * supplies the name and tooltip, and the action carries the duplicate icon and Alt+D.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class SelectorDescribedAction extends SelectorAction<Selector> {

	/**
	 * Public and static, so other code can bind or show the same Alt+D stroke.
	 */
	public static final KeyStroke duplicateKey = KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.ALT_DOWN_MASK);

	public SelectorDescribedAction(Selector selector, String actionName, String shortDescription) {
		super(selector);
		setActionName(actionName);
		this.putValue(SHORT_DESCRIPTION, shortDescription);
		Icons.DUPLICATE.bindTo(this);
		this.putValue(ACCELERATOR_KEY, duplicateKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getSelector().duplicateSelected();
	}
}
