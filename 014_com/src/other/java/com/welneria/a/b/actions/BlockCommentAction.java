/*
 * Swing action that, when fired, calls blockComments on the Java code editor handed to its
 * constructor. The constructor gives it the menu name Comments with Block Comment and the shared
 * empty small icon, while getShortcutName returns the shorter Block Comments.
 */
package com.welneria.a.b.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class BlockCommentAction extends BaseEditorAction<JavaCodeEditor>
{
    public BlockCommentAction(JavaCodeEditor button)
    {
        super(button);
        
        putValue(NAME, "Comments with Block Comment");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName()
    {
        return "Block Comments";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // getEditor returns the editor this action was built with.
        getEditor().blockComments();
    }
}
