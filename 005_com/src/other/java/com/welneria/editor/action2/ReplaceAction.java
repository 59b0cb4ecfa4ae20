/*
 * Toolbar and menu action that calls the editor's replace, with a localized name, tooltip and
 * toolbar text and icons loaded from replace_16.png and replace_24.png.
 */
package com.welneria.editor.action2;

import com.welneria.editor.BaseTextEditor;
import com.welneria.manifest.IconLoader;
import com.welneria.codeeditor.EditorMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ReplaceAction extends EditorAction<BaseTextEditor> {
	/**
	 * Static, so the icon files are loaded once when the class initializes rather than for each
	 * editor.
	 */
	private static final Icon replaceIcon = IconLoader.getIcon("replace_16.png");
	private static final Icon replaceLargeIcon = IconLoader.getIcon("replace_24.png");

	public ReplaceAction(BaseTextEditor editor) {
		super(editor);
		setName4(EditorMessages.getString("replace.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, EditorMessages.getString("replace.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, replaceIcon);
		putValue("largeIcon", replaceLargeIcon);
		setToolbarText(EditorMessages.getString("replace.action")); //$NON-NLS-1$
	}

	@Override
	protected String getActionName() {
		return "Replace";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		getEditor().replace();
	}
}
