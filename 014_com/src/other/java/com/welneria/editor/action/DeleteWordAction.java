/*
 * Deletes from the caret to the end of the word through the editor. The delete is deferred to a
 * later event dispatch turn, and the accelerator is read from the matching schema entry.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteWordAction extends BaseEditorAction<TextEditor>
{
    public DeleteWordAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Delete to Word End");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Delete to Word End";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // invokeLater makes deleteWord run after the current event and any events already queued
        // have been handled.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                getEditor().deleteWord();
            }
        });
    }
}
