/*
 * Action that calls promptGotoLine on its CodeEditorPane, labelled from EditorMessages with a
 * placeholder icon. Its accelerator is looked up under "Goto Line".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class GotoLineAction extends EditorAction<CodeEditorPane> {

	public GotoLineAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, EditorMessages.getString("goto.line.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);

	}
	
	@Override
	protected String getTrackingName() {
		return "Goto Line";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().promptGotoLine();
	}
	
}
