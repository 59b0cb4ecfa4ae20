/*
 * Menu action that calls the editor's promptGotoLine, shown with a localized name and an empty
 * icon.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class GotoLineAction extends EditorAction<BaseTextEditor> {
	public GotoLineAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("goto.line.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		return "Goto Line";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Delegates entirely to the editor; this action adds no handling of its own.
		getEditor().promptGotoLine();
	}
}
