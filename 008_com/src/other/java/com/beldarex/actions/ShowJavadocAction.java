/*
 * Menu action that calls the code editor's showJavadoc when triggered; it sets a display name and
 * an empty placeholder icon and returns the same name from getActionName.
 */
package com.beldarex.actions;

import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

public class ShowJavadocAction extends EditorAction<CodeEditor2> {

	public ShowJavadocAction(CodeEditor2 target) {
		super(target);

		putValue(NAME, "Show Javadoc");
		putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
	}

	@Override
	protected String getActionName() {
		return "Show Javadoc";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().showJavadoc();
	}

}
