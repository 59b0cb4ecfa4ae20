/*
 * Calls redo on the ScriptModel for the keymap's redo key, using the framework redo icons. The
 * name comes from the redo.toolbar message and the tooltip from redo.description.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class RedoAction extends EditorAction<ScriptModel> {
    public RedoAction(final ScriptModel editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("redo.description"));
        putValue(Action.SMALL_ICON, com.welneria.framework.gui.edit.RedoIcons.smallIcon);
        putValue("largeIcon", com.welneria.framework.gui.edit.RedoIcons.largeIcon);
        setActionName(Messages.getString("redo.toolbar"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.redo;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The model does the redo itself, and the undo manager then refreshes the editor's undo
        // state.
        getEditor().redo();
    }
}
