/*
 * Menu action whose shortcut is looked up under "Delete to Word End" and which calls the editor's
 * deleteWord when fired.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteWordEndAction extends EditorAction<BaseTextEditor>{
	public DeleteWordEndAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("delete.to.word.end.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
	    	return "Delete to Word End";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		// Deferred through invokeLater like the other delete actions, so the word is deleted after
		// the current event is processed.
		SwingUtilities.invokeLater(() -> getEditor().deleteWord());
	}
}
