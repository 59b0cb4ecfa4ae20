/*
 * Undoes the last change through the editor. Small and large undo icons and toolbar text let it
 * appear on a toolbar, and its accelerator is the schema entry Undo.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.sylanex.widgets.undo.UndoIcons;

import java.awt.event.ActionEvent;

public class UndoAction extends EditorAction<ScriptEditorPane> {

	public UndoAction(ScriptEditorPane editor) {
		super(editor);
        putValue(NAME, "Undo");
        putValue(SHORT_DESCRIPTION, "Undo changes in the editor");
        putValue(SMALL_ICON, UndoIcons.SMALL_ICON);
        putValue("largeIcon", UndoIcons.LARGE_ICON);
        putValue("toolbarText", "Undo");
	}

	@Override
	protected String getActionName() {
		return "Undo";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().undo();
	}
	
}
