/*
 * Menu action that calls the editor's selectWord, labelled from the "select.word.at.caret.action"
 * message key and shown with an empty icon.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class SelectWordAction extends EditorAction<BaseTextEditor> {
	public SelectWordAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("select.word.at.caret.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Shortcut lookup key; renaming it detaches any shortcut stored under the old name.
		return "Select Word at Caret";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().selectWord();
	}
}
