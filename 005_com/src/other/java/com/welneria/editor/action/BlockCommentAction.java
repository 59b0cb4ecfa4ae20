/*
 * Fires the editor's blockComments command; the constructor sets a localized name from the editor
 * message bundle and a blank small icon.
 */
package com.welneria.editor.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public class BlockCommentAction extends EditorAction<Editor> {
	public BlockCommentAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("block.comment.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Fixed English name, returned regardless of the localized text shown to the user.
		return "Block Comments";
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().blockComments();
	}
}
