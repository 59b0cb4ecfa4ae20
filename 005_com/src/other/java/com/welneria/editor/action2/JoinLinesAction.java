/*
 * Menu action that calls the editor's joinLines, with a localized name and an empty icon.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class JoinLinesAction extends EditorAction<BaseTextEditor> {
	public JoinLinesAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("join.lines.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		return "Join Lines";
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Runs at once on the calling thread, with no invokeLater deferral.
		getEditor().joinLines();
	}
}
