/*
 * Editor action that asks its JavadocEditor to apply block comments when fired, and shows the
 * label "Comments with Block Comment" with a blank icon.
 */
package com.welneria.editor.actions;

import com.welneria.editor.JavadocEditor;
import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

public class BlockCommentAction extends BaseEditorAction
{
    public BlockCommentAction(JavadocEditor editor)
    {
        super(editor);
        putValue(NAME, "Comments with Block Comment");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    /**
     * The name given to the base action for its shortcut, "Block Comments", differs from the NAME
     * label set in the constructor.
     */
    @Override
    protected String getShortcutName()
    {
        return "Block Comments";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JavadocEditor) getEditor()).blockComments();
    }
}
