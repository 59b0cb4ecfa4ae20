/*
 * Opens the editor's settings through openSettings when fired; the name comes from the editor
 * message bundle and the small icon is a blank placeholder.
 */
package com.welneria.editor.action;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;
import com.welneria.script.editor.Editor;
import com.welneria.editor.action2.EditorAction;

import java.awt.event.ActionEvent;

@SuppressWarnings({"unchecked", "rawtypes"})
public class JavaEditorSettingsAction extends EditorAction<Editor> {
	public JavaEditorSettingsAction(Editor editor) {
		super(editor);
		setName(EditorMessages.getString("java.editor.settings.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		getEditor().openSettings();
	}

	@Override
	protected String getActionName() {
		// Fixed English name that does not follow the bundle's localized text.
		return "Java Editor Settings";
	}
}
