/*
 * Clipboard copy action for a CodeEditorPane. Its label, description and tool bar text come from
 * the framework-wide Messages, its icons from CopyIcons, and running it calls clipboardCopy on the
 * editor right away.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.clipboard.CopyIcons;

import java.awt.event.ActionEvent;

public class CopyAction extends EditorAction<CodeEditorPane> {

	public CopyAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, Messages.getString("copy.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("copy.description"));
		putValue(SMALL_ICON, CopyIcons.SMALL_ICON);
		putValue("largeIcon", CopyIcons.LARGE_ICON);
		setToolbarText(Messages.getString("copy.action"));
	}

	@Override
	protected String getTrackingName() {
		// Key into the active shortcut schema; EditorAction.getValue uses it to find this action's
		// accelerator.
		return "Clipboard Copy";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().clipboardCopy();
	}

}
