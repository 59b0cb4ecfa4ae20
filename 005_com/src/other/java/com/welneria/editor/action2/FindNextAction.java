/*
 * Menu action that calls the editor's findNext, with a localized name and an empty icon.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class FindNextAction extends EditorAction<BaseTextEditor> {
	public FindNextAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("find.next.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Key for this action's shortcut in the active schema.
		return "Find Next Occurrence";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().findNext();
	}
}
