/*
 * Opens the editor's help. It carries its own small and large icons and toolbar text, and its
 * accelerator is read from the schema entry "Help".
 */
package com.welneria.editor.action;

import com.welneria.bundles.EditorIcons;
import com.welneria.editor.TextEditor;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class HelpAction extends BaseEditorAction<TextEditor>
{
    /**
     * Loaded once when the class is initialized and shared by every HelpAction instance.
     */
    private static final Icon smallIcon = EditorIcons.loadIcon("help_16.png");
    private static final Icon largeIcon = EditorIcons.loadIcon("help_24.png");
    
	public HelpAction(TextEditor editor)
	{
		super(editor);
        putValue(NAME, "Help");
        putValue(SHORT_DESCRIPTION, "Show Help");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", "Help");
    }

    @Override
    protected String getShortcutName()
    {
        return "Help";
    }

    @Override
    public void actionPerformed(ActionEvent e)
	{
		getEditor().openHelp();
	}
}
