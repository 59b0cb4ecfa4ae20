/*
 * Menu action that calls the editor's pasteWithDialog, with a localized name and an empty icon but
 * no tooltip or toolbar text.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class PasteWithDialogAction extends EditorAction<BaseTextEditor>{
	public PasteWithDialogAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("paste.with.dialog.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		// Schema key for the accelerator, kept distinct from the plain paste action's key.
		return "Clipboard Paste with Dialog";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().pasteWithDialog();
	}
}
