/*
 * Menu action that calls the editor's selectAll, with a localized name and an empty icon.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class SelectAllAction extends EditorAction<BaseTextEditor> {
	public SelectAllAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("select.all.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		// Key under which the active schema is searched for this action's keyboard shortcut.
		return "Select All";
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().selectAll();
	}
}
