/*
 * Toolbar and menu action that calls the editor view's undo, with a localized name, tooltip,
 * toolbar text and the shared undo icons.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.undo.UndoIcons;

import java.awt.event.ActionEvent;

public class UndoAction extends EditorAction<EditorView>{
	public UndoAction(EditorView editor){
		super(editor);
		setName4(Messages2.getString("undo.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages2.getString("undo.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, UndoIcons.smallIcon);
		putValue("largeIcon", UndoIcons.largeIcon);
		setToolbarText(Messages2.getString("undo.action")); //$NON-NLS-1$
	}
	@Override
	protected String getActionName() {
		// Accelerator lookup key in the active shortcut schema.
		return "Undo";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().undo();
	}
}
