/*
 * Calls selectWord on the ScriptPane for the keymap's selectWordAtCaret key. Only the default icon
 * is set here, with no name or description.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class SelectWordAction extends EditorAction<ScriptPane> {
    public SelectWordAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.selectWordAtCaret;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().selectWord();
    }
}
