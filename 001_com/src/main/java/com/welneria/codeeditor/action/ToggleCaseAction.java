/*
 * Calls toggleCase on the ScriptPane for the keymap's toggleCase key, and overrides updateState so
 * the action is enabled only while text is selected.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ToggleCaseAction extends EditorAction<ScriptPane> {
    public ToggleCaseAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.toggleCase;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().toggleCase();
    }

    @Override
    public void updateState() {
        // The enabled state changes only when some caller invokes updateState; this class never
        // calls it on its own.
        setEnabled(getEditor().getSelectionModel().hasSelection());
    }
}
