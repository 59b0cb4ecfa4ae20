/*
 * Asks the editor to prompt for a line number and move there. It uses an empty icon in menus.
 */
package com.welneria.editor.action;

import com.welneria.editor.TextEditor;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.event.ActionEvent;

public class GotoLineAction extends BaseEditorAction<TextEditor>
{
    public GotoLineAction(TextEditor editor)
    {
        super(editor);
        putValue(NAME, "Go To Line");
        putValue(SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName()
    {
        // The schema entry name differs from the displayed name "Go To Line".
        return "Goto Line";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().promptGotoLine();
    }
}
