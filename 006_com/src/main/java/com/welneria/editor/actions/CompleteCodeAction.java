/*
 * Editor action that calls showCompletions(true) on its JavadocEditor when fired, and shows the
 * label "Complete Code" with a blank icon.
 */
package com.welneria.editor.actions;

import com.welneria.editor.JavadocEditor;
import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

public class CompleteCodeAction extends BaseEditorAction
{
    public CompleteCodeAction(JavadocEditor editor)
    {
        super(editor);
        putValue(NAME, "Complete Code");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    /**
     * The name given to the base action for its shortcut is the same text as the NAME label.
     */
    @Override
    protected String getShortcutName()
    {
        return "Complete Code";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JavadocEditor) getEditor()).showCompletions(true);
    }
}
