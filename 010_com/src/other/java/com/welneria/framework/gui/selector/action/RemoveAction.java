/*
 * Toolbar action that tells its selector to remove the selected entries. Its label and tooltip
 * come from the message bundle.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.selector.Selector;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class RemoveAction extends SelectorAction<Selector> {

	/**
	 * The Delete key with no modifier (mask 0), so the bare key fires it.
	 */
	public static final KeyStroke removeKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

	public RemoveAction(Selector selector) {
		super(selector);
		setActionName(Messages.getString("remove.action")); //$NON-NLS-1$
		this.putValue(SHORT_DESCRIPTION, Messages.getString("remove.description")); //$NON-NLS-1$
		Icons.REMOVE.bindTo(this);
		this.putValue(ACCELERATOR_KEY, removeKey);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getSelector().removeSelected();
	}
}
