/*
 * Calls deleteChar on the ScriptPane when the keymap's delete shortcut fires. Only the default
 * icon is set, with no name or description.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class DeleteCharAction extends EditorAction<ScriptPane> {
    public DeleteCharAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.delete;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Deferred with invokeLater, so the edit runs on a later event-queue pass and
        // actionPerformed returns before the text changes.
        SwingUtilities.invokeLater(() -> getEditor().deleteChar());
    }
}
