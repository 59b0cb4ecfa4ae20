/*
 * Joins lines through the editor's joinLines. It uses an empty icon, and its accelerator is read
 * from the schema entry of the same name.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

public class JoinLinesAction extends BaseEditorAction<TextEditor>
{
    public JoinLinesAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Join Lines");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Join Lines";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().joinLines();
    }
}
