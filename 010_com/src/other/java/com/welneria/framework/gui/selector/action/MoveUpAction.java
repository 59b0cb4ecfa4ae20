/*
 * Toolbar action that tells its selector to move the selection up one place. Its label and tooltip
 * come from the message bundle.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class MoveUpAction extends SelectorAction<Selector> {

	/**
	 * Alt+Up; public so other code can refer to the same stroke.
	 */
	public static final KeyStroke moveUpKey = KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_DOWN_MASK);

	public MoveUpAction(Selector selector) {
		super(selector);
		setActionName(Messages.getString("move.up.action")); //$NON-NLS-1$
		this.putValue(SHORT_DESCRIPTION, Messages.getString("move.up.description")); //$NON-NLS-1$
		Icons.MOVE_UP.bindTo(this);
		this.putValue(ACCELERATOR_KEY, moveUpKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getSelector().moveUp();
	}
}
