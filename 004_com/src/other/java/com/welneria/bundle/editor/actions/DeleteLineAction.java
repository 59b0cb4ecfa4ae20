/*
 * Action that calls deleteLine on its CodeEditorPane, labelled from EditorMessages. Its
 * accelerator is looked up under "Delete Current Line".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteLineAction extends EditorAction<CodeEditorPane> {

	public DeleteLineAction(CodeEditorPane editor) {
		super(editor);

		putValue(NAME, EditorMessages.getString("delete.line.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
	}

	@Override
	protected String getTrackingName() {
		return "Delete Current Line";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Deferred with invokeLater, so deleteLine runs only after the triggering event finishes
		// dispatching.
		SwingUtilities.invokeLater(() -> {
			getGroupSize().deleteLine();
		});
	}

}
