/*
 * Runs the editor's find. Small and large icons are read once from FindIcons into static fields
 * shared by every instance, and a tooltip and toolbar text let the action appear on a toolbar.
 */
package com.beldarex.ui.actions;

import com.beldarex.ui.ScriptEditorPane;
import com.sylanex.widgets.search.FindIcons;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FindAction extends EditorAction<ScriptEditorPane> {

	private static final Icon findIcon = FindIcons.SMALL_ICON;
    private static final Icon findLargeIcon = FindIcons.LARGE_ICON;

	public FindAction(ScriptEditorPane editor) {
		super(editor);
        putValue(NAME, "Find");
        putValue(SHORT_DESCRIPTION, "Find text");
        putValue(SMALL_ICON, findIcon);
        putValue("largeIcon", findLargeIcon);
        putValue("toolbarText", "Find");
	}

	@Override
	protected String getActionName() {
		return "Find";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().find();
	}
	
}
