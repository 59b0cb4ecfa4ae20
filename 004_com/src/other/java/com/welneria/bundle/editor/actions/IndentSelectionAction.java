/*
 * Action that calls indentSelection on its CodeEditorPane, labelled from EditorMessages with a
 * placeholder icon. Its accelerator is looked up under "Indent Selection".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class IndentSelectionAction extends EditorAction<CodeEditorPane> {

	public IndentSelectionAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, EditorMessages.getString("indent.selection.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
		
	}
	
	@Override
	protected String getTrackingName() {
		return "Indent Selection";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().indentSelection();
	}
	
}
