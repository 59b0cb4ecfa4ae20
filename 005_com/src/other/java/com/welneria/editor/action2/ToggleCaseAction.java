/*
 * Menu action that calls the editor's toggleCase and, when updateEnabled is called, enables itself
 * only while the editor's selection model reports a selection.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class ToggleCaseAction extends EditorAction<BaseTextEditor>{
	public ToggleCaseAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("toggle.case.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		return "Toggle Case";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().toggleCase();
	}
	@Override
	public void updateEnabled() {
		// The enabled state changes only when something calls updateEnabled.
		setEnabled(getEditor().getSelectionModel().hasSelection());
	}
}
