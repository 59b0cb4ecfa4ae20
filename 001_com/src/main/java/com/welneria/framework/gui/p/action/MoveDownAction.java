/*
 * Toolbar action that moves the selected item one row down through the editor's moveDown, bound to
 * Alt+Down arrow. Unlike insert, edit or duplicate, its name and tooltip always come from the
 * message bundle.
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
 * Action for moving a row down
 */
@SuppressWarnings("serial")
public class MoveDownAction extends EditorAction<ListEditor> {
	/**
	 * A key code rather than a character, so it matches the Down arrow key pressed together with
	 * Alt.
	 */
	public static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK);

	public MoveDownAction( ListEditor target ) {
		super(target);
		setActionName(Messages.getString("move.down.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("move.down.description"));
		putValue(SMALL_ICON, IconLoader.downIcon);
		putValue(ACCELERATOR_KEY, accelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		getTarget().moveDown();
	}
}
