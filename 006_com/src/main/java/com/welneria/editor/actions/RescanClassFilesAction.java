/*
 * Editor action labelled "Rescan Custom Code Class Files" with a blank icon; when fired it calls
 * onHelpAction on its JavadocEditor.
 */
package com.welneria.editor.actions;

import com.welneria.editor.JavadocEditor;
import com.welneria.editor.action.BaseEditorAction;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

public class RescanClassFilesAction extends BaseEditorAction
{
    public RescanClassFilesAction(JavadocEditor editor)
    {
        super(editor);
        putValue(NAME, "Rescan Custom Code Class Files");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    /**
     * The name given to the base action for its shortcut is the same text as the NAME label set in
     * the constructor.
     */
    @Override
    protected String getShortcutName()
    {
        return "Rescan Custom Code Class Files";
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        ((JavadocEditor) getEditor()).onHelpAction();
    }
}
