/*
 * Cuts the editor's selection to the clipboard and reuses the framework's clipboard cut icons. Its
 * accelerator is read from the active schema entry named below.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;

import java.awt.event.ActionEvent;

public class CutAction extends BaseEditorAction<TextEditor>
{
    public CutAction(TextEditor editor)
    {
        super(editor);
        
        putValue(NAME, "Cut");
        putValue(SHORT_DESCRIPTION, "Cut selected text to clipboard");
        putValue(SMALL_ICON, com.welneria.framework.gui.clipboard.CutAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.CutAction.largeIcon);
        putValue("toolbarText", "Cut");
    }
    
    @Override
    protected String getShortcutName()
    {
        // BaseEditorAction.getValue looks this name up on every accelerator query, so it must
        // match the schema's shortcut name exactly.
        return "Clipboard Cut";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().clipboardCut();
    }
}
