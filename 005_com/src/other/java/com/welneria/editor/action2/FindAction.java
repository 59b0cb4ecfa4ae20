/*
 * Toolbar and menu action that opens the editor's find function, with a localized name, tooltip
 * and toolbar text, reusing the quick search small and large icons.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.framework.gui.quicksearch.SearchAction;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FindAction extends EditorAction<BaseTextEditor> {
	/**
	 * Read once into static fields when the class loads and shared by every instance.
	 */
	private static final Icon findIcon = SearchAction.smallIcon;
	private static final Icon findLargeIcon = SearchAction.largeIcon;

	public FindAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("find.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, EditorMessages.getString("find.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, findIcon);
		putValue("largeIcon", findLargeIcon);
		setToolbarText(EditorMessages.getString("find.action")); //$NON-NLS-1$
	}

	@Override
	protected String getActionName() {
		return "Find";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().find();
	}
}
