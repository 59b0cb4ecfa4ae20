/*
 * Toolbar and menu action that asks its editor view to cut to the clipboard, with a localized
 * name, tooltip, toolbar text and the shared small and large cut icons.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.clipboard.CutIcons;

import java.awt.event.ActionEvent;

public class CutAction extends EditorAction<EditorView>{
	public CutAction(EditorView editor){
		super(editor);
		setName4(Messages2.getString("cut.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages2.getString("cut.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, CutIcons.smallIcon);
		putValue("largeIcon", CutIcons.largeIcon);
		setToolbarText(Messages2.getString("cut.action")); //$NON-NLS-1$
	}
	@Override
	protected String getActionName() {
		return "Clipboard Cut";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().clipboardCut();
	}
}
