/*
 * Menu action that calls the code editor's rescanCustomCode when triggered; it sets its display
 * name and an empty placeholder icon, and getActionName returns the same text.
 */
package com.beldarex.actions;

import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

public class RescanCustomCodeAction extends EditorAction<CodeEditor2> {

	public RescanCustomCodeAction(CodeEditor2 target) {
		super(target);
		
		putValue(NAME, "Rescan Custom Code Class Files");
		putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
	}

	@Override
	protected String getActionName() {
		return "Rescan Custom Code Class Files";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().rescanCustomCode();
	}

}
