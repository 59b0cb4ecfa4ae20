/*
 * Reduces the indentation of the selected lines through the editor's unindentSelection. It uses an
 * empty icon, and its accelerator is read from the schema entry of the same name.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

public class UnindentAction extends BaseEditorAction<TextEditor>
{
    public UnindentAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Unindent Selection");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Unindent Selection";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().unindentSelection();
    }
}
