/*
 * Action that opens the editor's find function by calling find on its CodeEditorPane. Its label,
 * description and tool bar text come from EditorMessages, and its icons come from the shared
 * FindIcons.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.find.FindIcons;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FindAction extends EditorAction<CodeEditorPane> {

	/**
	 * Read once at class initialization from FindIcons, and shared by every FindAction.
	 */
	private static final Icon smallIcon = FindIcons.SMALL_ICON;
	private static final Icon largeIcon = FindIcons.LARGE_ICON;
	
	public FindAction(CodeEditorPane editor) {
		super(editor);

		putValue(NAME, EditorMessages.getString("find.action"));
		putValue(SHORT_DESCRIPTION, EditorMessages.getString("find.description"));
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		setToolbarText(EditorMessages.getString("find.action"));
	}

	@Override
	protected String getTrackingName() {
		return "Find";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().find();
	}

}
