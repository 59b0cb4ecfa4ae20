/*
 * Toolbar action bound to Alt+E that calls editItem on its list editor. Label and tooltip come
 * from the caller rather than from the message bundle.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.list.ListEditor;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.KeyStroke;

/**
 * Action for editing a row
 */
@SuppressWarnings("serial")
public class EditAction extends EditorAction<ListEditor> {

	public static final KeyStroke accelerator = KeyStroke.getKeyStroke('E', InputEvent.ALT_DOWN_MASK);

	public EditAction( ListEditor target, String name, String description ) {
		super(target);
		setActionName(name);
		putValue(SHORT_DESCRIPTION, description);
		putValue(SMALL_ICON, IconLoader.editIcon16);
		putValue(ACCELERATOR_KEY, accelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		// The target is the editor given to the constructor, and it is never replaced afterwards.
		getTarget().editItem();
	}
}
