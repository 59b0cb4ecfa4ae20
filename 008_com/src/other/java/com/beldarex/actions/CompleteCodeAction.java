/*
 * Menu action that asks the code editor to complete code, passing true to completeCode; it sets a
 * display name and an empty icon and returns the same name from getActionName.
 */
package com.beldarex.actions;

import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

public class CompleteCodeAction extends EditorAction<CodeEditor2> {

	public CompleteCodeAction(CodeEditor2 target) {
		super(target);
		
		putValue(NAME, "Complete Code");
		putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
	}

	@Override
	protected String getActionName() {
		return "Complete Code";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().completeCode(true);
	}

}
