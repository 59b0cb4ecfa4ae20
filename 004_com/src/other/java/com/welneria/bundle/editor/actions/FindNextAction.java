/*
 * Action that calls findNext on its CodeEditorPane, labelled from EditorMessages with a
 * placeholder icon. Its accelerator is looked up under "Find Next Occurrence".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class FindNextAction extends EditorAction<CodeEditorPane> {

	public FindNextAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, EditorMessages.getString("find.next.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);

	}
	
	@Override
	protected String getTrackingName() {
		return "Find Next Occurrence";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().findNext();
	}
	
}
