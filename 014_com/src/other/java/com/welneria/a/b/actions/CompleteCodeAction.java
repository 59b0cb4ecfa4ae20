/*
 * Swing action that, when fired, calls showCompletion(true) on the Java code editor given to its
 * constructor; its NAME and getShortcutName are both Complete Code, and it shows the shared empty
 * small icon.
 */
package com.welneria.a.b.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CompleteCodeAction extends BaseEditorAction<JavaCodeEditor>
{
    public CompleteCodeAction(JavaCodeEditor button)
    {
        super(button);
        
        putValue(NAME, "Complete Code");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName()
    {
        return "Complete Code";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().showCompletion(true);
    }
}
