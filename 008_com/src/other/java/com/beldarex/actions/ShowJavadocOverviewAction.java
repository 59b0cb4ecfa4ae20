/*
 * Menu action that calls the code editor's showJavadocOverview when triggered; it sets a display
 * name and an empty placeholder icon, and getActionName returns the same text.
 */
package com.beldarex.actions;

import com.welneria.framework.gui.CommonIcons;
import com.beldarex.ui.actions.EditorAction;
import com.zaldevex.editor.CodeEditor2;

import java.awt.event.ActionEvent;

public class ShowJavadocOverviewAction extends EditorAction<CodeEditor2> {

	public ShowJavadocOverviewAction(CodeEditor2 target) {
		super(target);
		
		putValue(NAME, "Show Javadoc Overview");
		putValue(SMALL_ICON, CommonIcons.EMPTY_ICON);
	}

	@Override
	protected String getActionName() {
		return "Show Javadoc Overview";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().showJavadocOverview();
	}

}
