/*
 * Calls undo on the ScriptModel for the keymap's undo key. Its name comes from the undo.toolbar
 * message and its tooltip from undo.description, matching the redo action.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.Messages;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Undoes the last edit on the model; icons come from the framework edit package.
 */
public class UndoAction extends EditorAction<ScriptModel> {
    public UndoAction(final ScriptModel editor) {
        super(editor);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("undo.description"));
        putValue(Action.SMALL_ICON, com.welneria.framework.gui.edit.UndoIcons.smallIcon);
        // The large icon is stored under a plain string key, not a Swing Action constant, so only
        // code that reads that exact key finds it.
        putValue("largeIcon", com.welneria.framework.gui.edit.UndoIcons.largeIcon);
        setActionName(Messages.getString("undo.toolbar"));
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.undo;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().undo();
    }
}
