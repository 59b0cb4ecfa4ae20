/*
 * Menu action that calls duplicateSelection on its editor; its label comes from the
 * "duplicate.line.action" message key, while its shortcut key is "Duplication Selection".
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class DuplicateSelectionAction extends EditorAction<BaseTextEditor> {
	public DuplicateSelectionAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("duplicate.line.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		return "Duplication Selection";
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		// Runs directly within the event, unlike the delete actions, which defer their work with
		// invokeLater.
		getEditor().duplicateSelection();
	}
}
