/*
 * Duplicates the editor's selection immediately on the calling thread. It uses an empty icon in
 * menus.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

public class DuplicateAction extends BaseEditorAction<TextEditor>
{
    public DuplicateAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Duplicate Selection");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        // The accelerator follows the schema entry under this exact string, which differs from the
        // displayed name.
        return "Duplication Selection";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().duplicateSelection();
    }
}
