/*
 * Menu action that calls the editor's unindentSelection, the counterpart of IndentSelectionAction,
 * with a localized name and an empty icon.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class UnindentSelectionAction extends EditorAction<BaseTextEditor>{
	public UnindentSelectionAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("unindent.selection.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		// Schema key used to find this action's accelerator.
		return "Unindent Selection";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().unindentSelection();
	}
}
