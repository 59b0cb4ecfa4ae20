/*
 * Toolbar and menu action that calls the editor view's clipboardPaste, with a localized name,
 * tooltip, toolbar text and the shared paste icons.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.clipboard.PasteIcons;

import java.awt.event.ActionEvent;

public class PasteAction extends EditorAction<EditorView>{
	public PasteAction(EditorView editor){
		super(editor);
		setName4(Messages2.getString("paste.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages2.getString("paste.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, PasteIcons.smallIcon);
		putValue("largeIcon", PasteIcons.largeIcon);
		setToolbarText(Messages2.getString("paste.action")); //$NON-NLS-1$
	}
	@Override
	protected String getActionName() {
		// Shortcut lookup key, distinct from "Clipboard Paste with Dialog" used by
		// PasteWithDialogAction.
		return "Clipboard Paste";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().clipboardPaste();
	}
}
