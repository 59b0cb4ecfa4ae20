/*
 * Swing action named Rescan Custom Code Class Files that, when fired, calls inspectOverview on the
 * Java code editor given to its constructor. The shortcut name matches the menu name, and the
 * small icon is the shared empty one.
 */
package com.welneria.a.b.actions;

import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RescanCustomCodeAction extends BaseEditorAction<JavaCodeEditor>
{
    public RescanCustomCodeAction(JavaCodeEditor button)
    {
        super(button);
        
        putValue(NAME, "Rescan Custom Code Class Files");
        putValue(Action.SMALL_ICON, SwingLafUtils.emptyIcon);
    }

    @Override
    protected String getShortcutName()
    {
        return "Rescan Custom Code Class Files";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().inspectOverview();
    }
}
