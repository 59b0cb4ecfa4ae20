/*
 * Menu action that forwards to the code editor's line-comment command; it sets a display name and
 * an empty placeholder icon, and reports a shorter name through getActionName.
 */
package com.beldarex.actions;

import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

public class LineCommentsAction extends EditorAction<CodeEditor2> {

	public LineCommentsAction(CodeEditor2 target) {
		super(target);
		
		putValue(NAME, "Comments with Line Comment");
		putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
	}

	@Override
	protected String getActionName() {
		return "Line Comments";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().lineComments();
	}

}
