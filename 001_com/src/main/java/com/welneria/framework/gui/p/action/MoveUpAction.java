/*
 * Mirror of the move-down action: Alt+Up arrow calls moveUp on the list editor, with label and
 * tooltip fixed by message-bundle keys.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.list.ListEditor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Action for moving a row up
 */
@SuppressWarnings("serial")
public class MoveUpAction extends EditorAction<ListEditor> {

	/**
	 * Needs the Alt mask, so a plain Up arrow does not match this accelerator.
	 */
	public static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK);

	public MoveUpAction( ListEditor target ) {
		super(target);
		setActionName(Messages.getString("move.up.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("move.up.description"));
		putValue(SMALL_ICON, IconLoader.upIcon);
		putValue(ACCELERATOR_KEY, accelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		// The action does no bounds check itself; any handling of the first row is left to moveUp.
		getTarget().moveUp();
	}
}
