/*
 * Clipboard paste action for a CodeEditorPane. Its label, description and tool bar text come from
 * the shared Messages, its icons from PasteIcons, and running it calls clipboardPaste immediately.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.clipboard.PasteIcons;

import java.awt.event.ActionEvent;

public class PasteAction extends EditorAction<CodeEditorPane> {

	public PasteAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, Messages.getString("paste.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("paste.description"));
		putValue(SMALL_ICON, PasteIcons.SMALL_ICON);
		putValue("largeIcon", PasteIcons.LARGE_ICON);
		setToolbarText(Messages.getString("paste.action"));

	}
	
	@Override
	protected String getTrackingName() {
		// Schema key that EditorAction.getValue uses to look up this action's accelerator.
		return "Clipboard Paste";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().clipboardPaste();
	}
	
}
