/*
 * Menu action that opens the code editor's settings through showSettings; it sets a display name
 * and an empty placeholder icon and returns the same name from getActionName.
 */
package com.beldarex.actions;

import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

public class JavaEditorSettingsAction extends EditorAction<CodeEditor2> {

	public JavaEditorSettingsAction(CodeEditor2 target) {
		super(target);
		
		putValue(NAME, "Java Editor Settings");
		putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().showSettings();
	}

	@Override
	protected String getActionName() {
		return "Java Editor Settings";
	}

}
