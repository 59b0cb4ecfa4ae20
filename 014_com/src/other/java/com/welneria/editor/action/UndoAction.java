/*
 * Undoes the last editor change and reuses the framework's undo icons and toolbar text. Its
 * accelerator is read from the schema entry "Undo".
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;

import java.awt.event.ActionEvent;

public class UndoAction extends BaseEditorAction<TextEditor>
{
    public UndoAction(TextEditor editor)
    {
        super(editor);
        
        putValue(NAME, "Undo");
        putValue(SHORT_DESCRIPTION, "Undo changes in the editor");
        putValue(SMALL_ICON, com.welneria.framework.gui.undo.UndoAction.undoSmallIcon);
        putValue("largeIcon", com.welneria.framework.gui.undo.UndoAction.undoLargeIcon);
        putValue("toolbarText", "Undo");
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Undo";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // EditorUndoManager notifies the editor after undoing, so this call needs no refresh of
        // its own.
        getEditor().undo();
    }
}
