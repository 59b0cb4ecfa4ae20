/*
 * Action that calls deleteChar on its CodeEditorPane, labelled from EditorMessages, with a
 * placeholder icon and "Delete" as its shortcut tracking name.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteAction extends EditorAction<CodeEditorPane> {

	public DeleteAction(CodeEditorPane editor) {
		super(editor);

		putValue(NAME, EditorMessages.getString("delete.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
	}

	@Override
	protected String getTrackingName() {
		return "Delete";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// invokeLater defers deleteChar until after the current event has been handled, so the
		// deletion happens after this method returns.
		SwingUtilities.invokeLater(() -> {
			getGroupSize().deleteChar();
		});
	}

}
