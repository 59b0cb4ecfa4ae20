/*
 * Fires the editor's lineComments command; its localized name is read from the editor message
 * bundle and it carries a blank small icon.
 */
package com.welneria.editor.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public class LineCommentAction extends EditorAction<Editor> {
	public LineCommentAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("line.comment.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Unlocalized name, fixed regardless of the bundle text.
		return "Line Comments";
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().lineComments();
	}
}
