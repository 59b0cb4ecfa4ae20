/*
 * Calls quickSearch on the ScriptPane when the keymap's quickSearch shortcut fires. Only the
 * default icon is set here.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class QuickSearchAction extends EditorAction<ScriptPane> {
    public QuickSearchAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.quickSearch;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The argument is a fixed empty string, and nothing from the event is passed on.
        getEditor().quickSearch("");
    }
}
