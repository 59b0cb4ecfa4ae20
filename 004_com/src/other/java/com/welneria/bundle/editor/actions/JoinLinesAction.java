/*
 * Action that calls joinLines on its CodeEditorPane, labelled from EditorMessages with a
 * placeholder icon. Its accelerator is looked up under "Join Lines".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class JoinLinesAction extends EditorAction<CodeEditorPane> {

	public JoinLinesAction(CodeEditorPane editor) {
		super(editor);

		putValue(NAME, EditorMessages.getString("join.lines.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
	}

	@Override
	protected String getTrackingName() {
		return "Join Lines";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().joinLines();
	}

}
