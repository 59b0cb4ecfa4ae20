/*
 * Calls the editor's showJavadoc when fired, with a localized name from the editor message bundle
 * and a blank small icon.
 */
package com.welneria.editor.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ShowJavadocAction extends EditorAction<Editor> {
	public ShowJavadocAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("show.javadoc.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Fixed name, not taken from the message bundle like the one set in the constructor.
		return "Show Javadoc";
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().showJavadoc();
	}
}
