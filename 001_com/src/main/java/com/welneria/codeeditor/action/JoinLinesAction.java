/*
 * Calls joinLines on the ScriptPane when the keymap's joinLines shortcut or a menu item fires.
 * Only the default icon is set here, with no name or description.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class JoinLinesAction extends EditorAction<ScriptPane> {
    public JoinLinesAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.joinLines;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().joinLines();
    }
}
