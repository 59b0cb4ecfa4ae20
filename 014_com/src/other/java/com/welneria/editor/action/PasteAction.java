/*
 * Pastes clipboard text into the editor and reuses the framework's clipboard paste icons. Its
 * accelerator is read from the active schema entry named below.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;

import java.awt.event.ActionEvent;

public class PasteAction extends BaseEditorAction<TextEditor>
{
    public PasteAction(TextEditor editor)
    {
        super(editor);
        
        putValue(NAME, "Paste");
        putValue(SHORT_DESCRIPTION, "Paste copied text to clipboard");
        putValue(SMALL_ICON, com.welneria.framework.gui.clipboard.PasteAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.PasteAction.largeIcon);
        putValue("toolbarText", "Paste");
    }
    
    @Override
    protected String getShortcutName()
    {
        // BaseEditorAction.getValue looks this name up on every accelerator query, so it must
        // match the schema's shortcut name exactly.
        return "Clipboard Paste";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().clipboardPaste();
    }
}
