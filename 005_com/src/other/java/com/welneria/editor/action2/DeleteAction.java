/*
 * Menu action that calls deleteChar on a BaseTextEditor, with a localized name and an empty
 * placeholder icon but no tooltip.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteAction extends EditorAction<BaseTextEditor>{
	public DeleteAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("delete.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		return "Delete";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		// The deletion runs later on the Swing event thread, after the current event has finished,
		// not inside this call.
		SwingUtilities.invokeLater(() -> getEditor().deleteChar());
	}
}
