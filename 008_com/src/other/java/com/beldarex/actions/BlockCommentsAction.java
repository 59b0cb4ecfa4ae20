/*
 * Menu action that forwards to the code editor's block-comment command; it sets a display name and
 * an empty placeholder icon, and reports a shorter name through getActionName.
 */
package com.beldarex.actions;

import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

public class BlockCommentsAction extends EditorAction<CodeEditor2> {

	public BlockCommentsAction(CodeEditor2 target) {
		super(target);
		
		putValue(NAME, "Comments with Block Comment");
		putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
	}

	@Override
	protected String getActionName() {
		return "Block Comments";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().blockComments();
	}

}
