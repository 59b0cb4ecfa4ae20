/*
 * Copies the editor's current selection to the clipboard by calling clipboardCopy on the
 * ScriptModel it was built with, whether it is triggered from a menu, the toolbar or its keymap
 * shortcut.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CopyAction extends EditorAction<ScriptModel> {
    public CopyAction(final ScriptModel editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("copy.description"));
        putValue(Action.SMALL_ICON, com.welneria.framework.gui.clipboard.CopyAction.smallIcon);
        // The large icon is stored under a plain string key, not a Swing Action constant, so only
        // code that reads that exact key finds it.
        putValue("largeIcon", com.welneria.framework.gui.clipboard.CopyAction.largeIcon);
        setActionName(Messages.getString("copy.action"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.copy;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().clipboardCopy();
    }
}
