/*
 * Deletes the current line through the editor. The delete is deferred to a later event dispatch
 * turn, and the accelerator is read from the schema entry of the same name.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class DeleteLineAction extends BaseEditorAction<TextEditor>
{
    public DeleteLineAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Delete Current Line");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Delete Current Line";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // invokeLater makes deleteLine run after the current event and any events already queued
        // have been handled.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                getEditor().deleteLine();
            }
        });
    }
}
