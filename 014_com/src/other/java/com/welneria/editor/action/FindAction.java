/*
 * Opens the editor's find function. It uses the quick search icons and sets toolbar text, so it
 * can appear on the toolbar.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.quicksearch.SearchAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FindAction extends BaseEditorAction<TextEditor>
{
    /**
     * Read once when the class is initialized and shared by every instance, so find shows the same
     * icon as quick search.
     */
    private static final Icon smallIcon = SearchAction.SMALL_ICON;
    private static final Icon largeIcon = SearchAction.LARGE_ICON;
    
    public FindAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Find");
        putValue(SHORT_DESCRIPTION, "Find text");
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", "Find");
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Find";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().find();
    }
}
