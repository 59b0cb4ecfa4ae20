/*
 * Clipboard cut action for a CodeEditorPane. Its label, description and tool bar text come from
 * the shared Messages, its small and large icons from CutIcons, and running it calls clipboardCut
 * directly.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.clipboard.CutIcons;

import java.awt.event.ActionEvent;

public class CutAction extends EditorAction<CodeEditorPane> {

	public CutAction(CodeEditorPane editor) {
		super(editor);

		putValue(NAME, Messages.getString("cut.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("cut.description"));
		putValue(SMALL_ICON, CutIcons.SMALL_ICON);
		putValue("largeIcon", CutIcons.LARGE_ICON);
		setToolbarText(Messages.getString("cut.action"));
	}

	@Override
	protected String getTrackingName() {
		// Schema key used to look up this action's keyboard accelerator.
		return "Clipboard Cut";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().clipboardCut();
	}

}
