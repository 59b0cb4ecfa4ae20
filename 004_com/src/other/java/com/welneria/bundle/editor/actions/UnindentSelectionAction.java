/*
 * Action that calls unindentSelection on its CodeEditorPane, labelled from EditorMessages with a
 * placeholder icon. Its accelerator is looked up under "Unindent Selection".
 */
package com.welneria.bundle.editor.actions;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.GuiUtils;

import java.awt.event.ActionEvent;

public class UnindentSelectionAction extends EditorAction<CodeEditorPane> {

	public UnindentSelectionAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, EditorMessages.getString("unindent.selection.action"));
		putValue(SMALL_ICON, GuiUtils.ICON_PLACEHOLDER);
		
	}
	
	@Override
	protected String getTrackingName() {
		return "Unindent Selection";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().unindentSelection();
	}
	
}
