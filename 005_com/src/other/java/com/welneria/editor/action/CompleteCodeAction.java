/*
 * Starts code completion by calling the editor's completeCode with true; the constructor sets the
 * localized name from the editor message bundle and a blank small icon.
 */
package com.welneria.editor.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CompleteCodeAction extends EditorAction<Editor> {
	public CompleteCodeAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("complete.code.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Constant, unlocalized name, separate from the bundle text.
		return "Complete Code";
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().completeCode(true);
	}
}
