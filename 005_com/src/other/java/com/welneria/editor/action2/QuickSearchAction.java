/*
 * Menu action that starts the editor's quick search, with a localized name and an empty icon.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

public class QuickSearchAction extends EditorAction<BaseTextEditor>{
	public QuickSearchAction(BaseTextEditor editor){
		super(editor);
		setName4(EditorMessages.getString("quick.search.action"));
		putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
	}
	@Override
	protected String getActionName() {
		return "Quick Search";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		// Always passes an empty string, not the current selection or any other text.
		getEditor().quickSearch("");
	}
}
