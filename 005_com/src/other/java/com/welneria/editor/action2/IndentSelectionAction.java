/*
 * Menu action that calls the editor's indentSelection, shown with a localized name and an empty
 * icon; UnindentSelectionAction is its counterpart.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class IndentSelectionAction extends EditorAction<BaseTextEditor>{
	public IndentSelectionAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("indent.selection.action")); //$NON-NLS-1$
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		// Used as the shortcut lookup key in the active schema.
		return "Indent Selection";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().indentSelection();
	}
}
