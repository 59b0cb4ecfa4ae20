/*
 * Editor action that calls showJavadocDialog on its JavadocEditor when fired, and shows the label
 * "Java Editor Settings" with a blank icon.
 */
package com.welneria.editor.actions;

import com.welneria.editor.JavadocEditor;
import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

public class JavaEditorSettingsAction extends BaseEditorAction
{
    public JavaEditorSettingsAction(JavadocEditor editor)
    {
        super(editor);
        putValue(NAME, "Java Editor Settings");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JavadocEditor) getEditor()).showJavadocDialog();
    }

    /**
     * The name given to the base action for its shortcut is the same text as the NAME label set in
     * the constructor.
     */
    @Override
    protected String getShortcutName()
    {
        return "Java Editor Settings";
    }
}
