/*
 * Toolbar action that calls removeItems on its list editor, triggered by the Delete key alone,
 * with a label and tooltip from the bundle.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.list.ListEditor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Action for removing a row
 */
@SuppressWarnings("serial")
public class RemoveAction extends EditorAction<ListEditor> {

	/**
	 * Modifier 0 means Delete needs no Alt or other key, unlike the Alt-based move, edit and
	 * duplicate shortcuts.
	 */
	public static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

	public RemoveAction( ListEditor target ) {
		super(target);
		setActionName(Messages.getString("remove.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("remove.description"));
		putValue(SMALL_ICON, IconLoader.removeIcon);
		putValue(ACCELERATOR_KEY, accelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		getTarget().removeItems();
	}
}
