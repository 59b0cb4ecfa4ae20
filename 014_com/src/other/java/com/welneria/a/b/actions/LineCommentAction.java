/*
 * Swing action that, when fired, calls lineComments on its Java code editor. The constructor sets
 * the menu name Comments with Line Comment and the empty small icon; getShortcutName returns the
 * shorter Line Comments.
 */
package com.welneria.a.b.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class LineCommentAction extends BaseEditorAction<JavaCodeEditor>
{
    public LineCommentAction(JavaCodeEditor button)
    {
        super(button);
        
        putValue(NAME, "Comments with Line Comment");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName()
    {
        return "Line Comments";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().lineComments();
    }
}
