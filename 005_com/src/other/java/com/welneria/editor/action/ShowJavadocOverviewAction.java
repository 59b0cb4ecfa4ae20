/*
 * Calls the editor's showJavadocOverview when fired; the constructor reads the localized name from
 * the editor message bundle and sets a blank small icon.
 */
package com.welneria.editor.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public class ShowJavadocOverviewAction extends EditorAction<Editor> {
	public ShowJavadocOverviewAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("javadoc.overview.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	protected String getActionName() {
		// Fixed English name, kept apart from the localized name set in the constructor.
		return "Show Javadoc Overview";
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().showJavadocOverview();
	}
}
