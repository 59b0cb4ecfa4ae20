/*
 * Toolbar action bound to Alt+D that tells its list editor to duplicate an item. The caller
 * supplies label and tooltip, so the same class can serve lists with different wording.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.ListEditor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

/**
 * Action for duplicating a row
 */
@SuppressWarnings("serial")
public class DuplicateAction extends EditorAction<ListEditor> {

	/**
	 * Static, so all instances share one KeyStroke object, and public so other code can refer to
	 * the same stroke.
	 */
	public static final KeyStroke accelerator = KeyStroke.getKeyStroke('D', InputEvent.ALT_DOWN_MASK);

	public DuplicateAction( ListEditor target, String name, String description ) {
		super(target);
		setActionName(name);
		putValue(SHORT_DESCRIPTION, description);
		putValue(SMALL_ICON, IconLoader.duplicateIcon);
		putValue(ACCELERATOR_KEY, accelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		getTarget().duplicateItem();
	}
}
