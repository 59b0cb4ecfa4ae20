/*
 * Action that calls findPrevious on its CodeEditorPane, labelled from EditorMessages with a
 * placeholder icon. Its accelerator is looked up under "Find Previous Occurrence".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class FindPreviousAction extends EditorAction<CodeEditorPane> {

	public FindPreviousAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, EditorMessages.getString("find.previous.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);

	}
	
	@Override
	protected String getTrackingName() {
		return "Find Previous Occurrence";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().findPrevious();
	}
	
}
