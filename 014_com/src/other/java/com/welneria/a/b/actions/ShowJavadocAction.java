/*
 * Swing action that calls showJavadoc on its Java code editor when fired. Its menu name and
 * shortcut name are both Show Javadoc, and the constructor sets the shared empty small icon.
 */
package com.welneria.a.b.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowJavadocAction extends BaseEditorAction<JavaCodeEditor>
{
    public ShowJavadocAction(JavaCodeEditor button)
    {
        super(button);
        
        putValue(NAME, "Show Javadoc");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName()
    {
        return "Show Javadoc";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        // getEditor returns the editor given to the constructor.
        getEditor().showJavadoc();
    }

}
