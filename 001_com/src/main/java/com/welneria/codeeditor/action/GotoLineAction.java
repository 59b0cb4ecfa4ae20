/*
 * Calls promptGotoLine on the ScriptPane when the keymap's gotoLine shortcut or a menu item fires.
 * Only the default icon is set here, with no name or description.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class GotoLineAction extends EditorAction<ScriptPane> {
    public GotoLineAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.gotoLine;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().promptGotoLine();
    }
}
