/*
 * Action that calls duplicateSelection on its CodeEditorPane at once. Its label comes from the
 * "duplicate.line.action" message, and it uses a placeholder icon.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class DuplicateSelectionAction extends EditorAction<CodeEditorPane> {

	public DuplicateSelectionAction(CodeEditorPane editor) {
		super(editor);

		putValue(NAME, EditorMessages.getString("duplicate.line.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
	}

	@Override
	protected String getTrackingName() {
		// Used verbatim as the shortcut schema key, so the schema entry must match it exactly,
		// spelling included.
		return "Duplication Selection";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().duplicateSelection();
	}

}
