/*
 * Swing action that calls testCompile on its Java code editor when fired. Its small and large
 * icons are loaded once into static fields and shared by every instance; the constructor stores
 * them along with the name, tooltip text and a two-part toolbar label.
 */
package com.welneria.a.b.actions;

import com.welneria.bundles.EditorIcons;
import com.welneria.editor.action.BaseEditorAction;
import com.welneria.javaeditor.JavaCodeEditor;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class TestCompileAction extends BaseEditorAction<JavaCodeEditor>
{
    private static final Icon smallIcon = EditorIcons.loadIcon("script_test_16.png");
    private static final Icon largeIcon = EditorIcons.loadIcon("script_test_24.png");

    public TestCompileAction(JavaCodeEditor button)
    {
        super(button);

        putValue(NAME, "Test Compile");
        putValue(Action.SHORT_DESCRIPTION, "Test compile the current script");
        putValue(Action.SMALL_ICON, smallIcon);
        // largeIcon and toolbarText are custom keys, not standard Action ones, so only code that
        // looks them up by these exact strings reads them.
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[] { "Test", "Compile" });
    }

    @Override
    protected String getShortcutName()
    {
        return "Test Compile";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        getEditor().testCompile();
    }
}
