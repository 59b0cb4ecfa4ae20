/*
 * Indents the selected lines through the editor's indentSelection. It uses an empty icon, and its
 * accelerator is read from the schema entry of the same name.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

public class IndentAction extends BaseEditorAction<TextEditor>
{
    public IndentAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Indent Selection");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Indent Selection";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().indentSelection();
    }
}
