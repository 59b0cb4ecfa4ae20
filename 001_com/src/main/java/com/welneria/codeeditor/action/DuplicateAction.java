/*
 * Calls duplicateSelection on the ScriptPane for the keymap's duplicateLine key, showing only the
 * default icon.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class DuplicateAction extends EditorAction<ScriptPane> {
    public DuplicateAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.duplicateLine;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Runs at once on the calling thread, unlike the delete actions, which defer their edit
        // with invokeLater.
        getEditor().duplicateSelection();
    }
}
