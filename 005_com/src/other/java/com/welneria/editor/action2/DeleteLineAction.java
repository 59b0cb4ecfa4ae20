/*
 * Menu action that deletes the current line of a BaseTextEditor; it carries a localized name and
 * an empty icon but no tooltip or toolbar text.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteLineAction extends EditorAction<BaseTextEditor> {
	public DeleteLineAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("delete.line.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		return "Delete Current Line";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Queued with invokeLater, so the line is removed only after the triggering event has been
		// fully handled.
		SwingUtilities.invokeLater(() -> getEditor().deleteLine());
	}
}
