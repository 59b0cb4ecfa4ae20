/*
 * Action that calls deleteWord on its CodeEditorPane. It takes its label from EditorMessages, uses
 * a placeholder icon, and looks up its accelerator under the tracking name "Delete to Word End".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteToWordEndAction extends EditorAction<CodeEditorPane> {

	public DeleteToWordEndAction(CodeEditorPane editor) {
		super(editor);

		putValue(NAME, EditorMessages.getString("delete.to.word.end.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
	}

	@Override
	protected String getTrackingName() {
		return "Delete to Word End";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Queued with invokeLater, so deleteWord runs after the current event finishes
		// dispatching; actionPerformed returns before any text has changed.
		SwingUtilities.invokeLater(() -> {
			getGroupSize().deleteWord();
		});
	}

}
