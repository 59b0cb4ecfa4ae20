/*
 * Copies the editor's selection to the clipboard and reuses the framework's clipboard copy icons.
 * Its accelerator is read from the active schema entry named below.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;

import java.awt.event.ActionEvent;

public class CopyAction extends BaseEditorAction<TextEditor>
{
    public CopyAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Copy");
        putValue(SHORT_DESCRIPTION, "Copy selected text to clipboard");
        putValue(SMALL_ICON, com.welneria.framework.gui.clipboard.CopyAction.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.clipboard.CopyAction.largeIcon);
        putValue("toolbarText", "Copy");
    }
    
    @Override
    protected String getShortcutName()
    {
        // BaseEditorAction.getValue looks this name up on every accelerator query, so it must
        // match the schema's shortcut name exactly.
        return "Clipboard Copy";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().clipboardCopy();
    }
}
