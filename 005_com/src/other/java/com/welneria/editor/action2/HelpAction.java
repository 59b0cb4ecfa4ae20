/*
 * Toolbar and menu action that calls the editor view's showHelp, with a localized name, tooltip
 * and toolbar text and icons loaded from help_16.png and help_24.png.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;
import com.welneria.framework.gui.Messages2;
import com.welneria.manifest.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class HelpAction extends EditorAction<EditorView>{
	/**
	 * Loaded once per class, so every HelpAction shares the same icon objects.
	 */
	private static final Icon helpIcon = IconLoader.getIcon("help_16.png");
	private static final Icon helpLargeIcon = IconLoader.getIcon("help_24.png");

	public HelpAction(EditorView editor){
		super(editor);
		setName4(Messages2.getString("help.action")); //$NON-NLS-1$
		putValue(SHORT_DESCRIPTION, Messages2.getString("help.description")); //$NON-NLS-1$
		putValue(SMALL_ICON, helpIcon);
		putValue("largeIcon", helpLargeIcon);
		setToolbarText(Messages2.getString("help.action")); //$NON-NLS-1$
	}
	@Override
	protected String getActionName() {
		return "Help";
	}
	@Override
	public void actionPerformed(ActionEvent e){
		getEditor().showHelp();
	}
}
