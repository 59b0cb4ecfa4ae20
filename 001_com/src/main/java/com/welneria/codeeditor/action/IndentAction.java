/*
 * Calls indentSelection on the ScriptPane when the keymap's indentSelection shortcut or a menu
 * item fires. Only the default icon is set here, with no name or description.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class IndentAction extends EditorAction<ScriptPane> {
    public IndentAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.indentSelection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().indentSelection();
    }
}
