/*
 * Calls findPrevious on the ScriptPane when the keymap's findPrevious shortcut or a menu item
 * fires. Only the default icon is set here, with no name or description.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class FindPreviousAction extends EditorAction<ScriptPane> {
    public FindPreviousAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.findPrevious;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().findPrevious();
    }
}
