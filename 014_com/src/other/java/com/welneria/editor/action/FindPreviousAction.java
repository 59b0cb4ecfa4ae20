/*
 * Jumps to the previous occurrence through the editor's findPrevious. It uses an empty icon, and
 * its accelerator is read from the schema entry of the same name.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

public class FindPreviousAction extends BaseEditorAction<TextEditor>
{
    public FindPreviousAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Find Previous Occurrence");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Find Previous Occurrence";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().findPrevious();
    }
}
