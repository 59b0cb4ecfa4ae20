/*
 * Swing action that calls showJavadocOverview on the Java code editor handed to its constructor
 * when fired. Its menu name and shortcut name are both Show Javadoc Overview, with the shared
 * empty small icon.
 */
package com.welneria.a.b.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowJavadocOverviewAction extends BaseEditorAction<JavaCodeEditor>
{
    public ShowJavadocOverviewAction(JavaCodeEditor button)
    {
        super(button);
        
        putValue(NAME, "Show Javadoc Overview");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName()
    {
        return "Show Javadoc Overview";
    }
    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().showJavadocOverview();
    }

}
