/*
 * Editor action labelled "Test Compile" with a tooltip, small and large icons and toolbar text;
 * when fired it calls onEditAction on its JavadocEditor.
 */
package com.welneria.editor.actions;

import com.welneria.icons.IconLoader;
import com.welneria.editor.JavadocEditor;
import com.welneria.editor.action.BaseEditorAction;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class TestCompileAction extends BaseEditorAction
{
    /**
     * Both icons are static, so they are loaded once when the class initialises and shared by
     * every instance.
     */
    private static final Icon smallIcon = IconLoader.loadIcon("script_test_16.png");
    private static final Icon largeIcon = IconLoader.loadIcon("script_test_24.png");

    public TestCompileAction(JavadocEditor editor)
    {
        super(editor);
        putValue(NAME, "Test Compile");
        putValue(SHORT_DESCRIPTION, "Test compile the current script");
        putValue(SMALL_ICON, smallIcon);
        // Besides the standard Action keys, the large icon and a two-word toolbar label are stored
        // under the custom keys "largeIcon" and "toolbarText".
        putValue("largeIcon", largeIcon);
        putValue("toolbarText", new String[]{"Test", "Compile"});
    }

    @Override
    protected String getShortcutName()
    {
        return "Test Compile";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JavadocEditor) getEditor()).onEditAction();
    }
}
