/*
 * Toolbar action that calls insertItem on its list editor, using the shared insert keystroke from
 * KeyStrokes and a caller-supplied label and tooltip.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyStrokes;
import com.welneria.framework.gui.list.ListEditor;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

/**
 * Action for inserting a row
 */
@SuppressWarnings("serial")
public class InsertAction extends EditorAction<ListEditor> {

	/**
	 * Holds the same KeyStroke instance as KeyStrokes.insert, exposed here as a public constant.
	 */
	public static final KeyStroke accelerator = KeyStrokes.insert;

	public InsertAction( ListEditor target, String name, String description ) {
		super(target);
		setActionName(name);
		putValue(SHORT_DESCRIPTION, description);
		putValue(SMALL_ICON, IconLoader.insertIcon);
		putValue(ACCELERATOR_KEY, accelerator);
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		getTarget().insertItem();
	}
}
