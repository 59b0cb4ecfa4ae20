/*
 * Help action for a CodeEditorPane that calls showHelp when run. Its label, description and tool
 * bar text come from the shared Messages, and its two icon sizes are loaded through IconLoader2.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.bundle.IconLoader2;
import com.welneria.bundle.editor.CodeEditorPane;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class HelpAction extends EditorAction<CodeEditorPane> {

	/**
	 * Loaded once at class initialization and shared by every HelpAction instance.
	 */
	private static final Icon smallIcon = IconLoader2.load("help_16.png");
	private static final Icon largeIcon = IconLoader2.load("help_24.png");
	
	public HelpAction(CodeEditorPane editor) {
		super(editor);
		
		putValue(NAME, Messages.getString("help.action"));
		putValue(SHORT_DESCRIPTION, Messages.getString("help.description"));
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		setToolbarText(Messages.getString("help.action"));
	}

	@Override
	protected String getTrackingName() {
		// Matches the "Help" name that EditorActions binds in InputHandler.
		return "Help";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		getGroupSize().showHelp();
	}

}
