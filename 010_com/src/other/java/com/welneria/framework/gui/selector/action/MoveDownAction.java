/*
 * Toolbar action that tells its selector to move the selection down one place. Its label and
 * tooltip come from the message bundle.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class MoveDownAction extends SelectorAction<Selector> {

	/**
	 * Alt+Down; public so other code can refer to the same stroke.
	 */
	public static final KeyStroke moveDownKey = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, KeyEvent.ALT_DOWN_MASK);

	public MoveDownAction(Selector selector) {
		super(selector);
		setActionName(Messages.getString("move.down.action")); //$NON-NLS-1$
		this.putValue(SHORT_DESCRIPTION, Messages.getString("move.down.description")); //$NON-NLS-1$
		Icons.MOVE_DOWN.bindTo(this);
		this.putValue(ACCELERATOR_KEY, moveDownKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getSelector().moveDown();
	}
}
