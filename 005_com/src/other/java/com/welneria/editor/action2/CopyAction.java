/*
 * Toolbar and menu action that asks its editor view to copy to the clipboard, set up with a
 * localized name, tooltip, toolbar text and the shared small and large copy icons.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.clipboard.CopyIcons;

import java.awt.event.ActionEvent;

public class CopyAction extends EditorAction<EditorView>{
	public CopyAction(EditorView editor){
		super(editor);
		setName4(Messages2.getString("copy.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages2.getString("copy.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, CopyIcons.smallIcon);
		putValue("largeIcon", CopyIcons.largeIcon);
		setToolbarText(Messages2.getString("copy.action")); //$NON-NLS-1$
	}
	@Override
	protected String getActionName() {
		return "Clipboard Copy";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().clipboardCopy();
	}
}
