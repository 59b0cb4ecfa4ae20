/*
 * Jumps to the next occurrence through the editor's findNext. It uses an empty icon, and its
 * accelerator is read from the schema entry of the same name.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

public class FindNextAction extends BaseEditorAction<TextEditor>
{
    public FindNextAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Find Next Occurrence");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Find Next Occurrence";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().findNext();
    }
}
