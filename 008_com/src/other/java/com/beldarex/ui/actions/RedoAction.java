/*
 * Redoes the last undone change through the editor. Small and large redo icons and toolbar text
 * let it appear on a toolbar, and its accelerator is the schema entry Redo.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.sylanex.widgets.undo.RedoIcons;

import java.awt.event.ActionEvent;

public class RedoAction extends EditorAction<ScriptEditorPane> {

	public RedoAction(ScriptEditorPane editor) {
		super(editor);
        putValue(NAME, "Redo");
        putValue(SHORT_DESCRIPTION, "Redo undone changes in the editor");
        putValue(SMALL_ICON, RedoIcons.SMALL_ICON);
        putValue("largeIcon", RedoIcons.LARGE_ICON);
        putValue("toolbarText", "Redo");
	}

	@Override
	protected String getActionName() {
		return "Redo";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().redo();
	}
	
}
