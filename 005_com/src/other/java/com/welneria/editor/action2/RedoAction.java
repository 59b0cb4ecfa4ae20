/*
 * Toolbar and menu action that calls the editor view's redo, with a localized name, tooltip,
 * toolbar text and the shared redo icons.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.undo.RedoIcons;

import java.awt.event.ActionEvent;

public class RedoAction extends EditorAction<EditorView>{
	public RedoAction(EditorView editor){
		super(editor);
		setName4(Messages2.getString("redo.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages2.getString("redo.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, RedoIcons.smallIcon);
		putValue("largeIcon", RedoIcons.largeIcon);
		setToolbarText(Messages2.getString("redo.action")); //$NON-NLS-1$
	}
	@Override
	protected String getActionName() {
		// Accelerator lookup key in the active shortcut schema.
		return "Redo";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().redo();
	}
}
