/*
 * Editor action that calls showJavadoc on its JavadocEditor when fired, and shows the label "Show
 * Javadoc" with a blank icon.
 */
package com.welneria.editor.actions;

import com.welneria.editor.JavadocEditor;
import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

public class JavadocAction extends BaseEditorAction
{
    public JavadocAction(JavadocEditor editor)
    {
        super(editor);
        putValue(NAME, "Show Javadoc");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    /**
     * The name given to the base action for its shortcut is the same text as the NAME label.
     */
    @Override
    protected String getShortcutName()
    {
        return "Show Javadoc";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JavadocEditor) getEditor()).showJavadoc();
    }
}
