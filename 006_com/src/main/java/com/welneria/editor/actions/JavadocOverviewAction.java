/*
 * Editor action that calls showIndex on its JavadocEditor when fired, and shows the label "Show
 * Javadoc Overview" with a blank icon.
 */
package com.welneria.editor.actions;

import com.welneria.editor.JavadocEditor;
import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

public class JavadocOverviewAction extends BaseEditorAction
{
    public JavadocOverviewAction(JavadocEditor editor)
    {
        super(editor);
        putValue(NAME, "Show Javadoc Overview");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    /**
     * The name given to the base action for its shortcut is the same text as the NAME label set in
     * the constructor.
     */
    @Override
    protected String getShortcutName()
    {
        return "Show Javadoc Overview";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JavadocEditor) getEditor()).showIndex();
    }
}
