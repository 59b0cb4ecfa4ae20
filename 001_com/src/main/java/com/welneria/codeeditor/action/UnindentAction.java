/*
 * Calls unindentSelection on the ScriptPane for the keymap's unindentSelection key, as the reverse
 * of the indent action. Only the default icon is set here.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class UnindentAction extends EditorAction<ScriptPane> {
    public UnindentAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.unindentSelection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().unindentSelection();
    }
}
