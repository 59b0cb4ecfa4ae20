/*
 * Undo action for a CodeEditorPane that calls undo on the editor. Its label, description and tool
 * bar text come from the shared Messages, and its icons come from UndoIcons.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.undo.UndoIcons;

import java.awt.event.ActionEvent;

public class UndoAction extends EditorAction<CodeEditorPane> {

	public UndoAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, Messages.getString("undo.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("undo.description"));
		putValue(SMALL_ICON, UndoIcons.SMALL_ICON);
		putValue("largeIcon", UndoIcons.LARGE_ICON);
		
		setToolbarText(Messages.getString("undo.action"));
	}

	@Override
	protected String getTrackingName() {
		// Schema key that EditorAction.getValue uses to find this action's accelerator.
		return "Undo";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().undo();
	}

}
