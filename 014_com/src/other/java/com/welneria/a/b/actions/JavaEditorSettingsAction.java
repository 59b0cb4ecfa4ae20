/*
 * Swing action that calls showSettings on the Java code editor it was built with. The constructor
 * sets the menu name Java Editor Settings and the shared empty small icon, and getShortcutName
 * returns that same text.
 */
package com.welneria.a.b.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class JavaEditorSettingsAction extends BaseEditorAction<JavaCodeEditor>
{
    public JavaEditorSettingsAction(JavaCodeEditor button)
    {
        super(button);
        
        putValue(NAME, "Java Editor Settings");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // getEditor returns the editor given to the constructor, which shows the settings.
        getEditor().showSettings();
    }
    
    @Override
    protected String getShortcutName()
    {
        return "Java Editor Settings";
    }

}
