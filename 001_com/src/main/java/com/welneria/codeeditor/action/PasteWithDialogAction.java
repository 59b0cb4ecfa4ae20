/*
 * Calls pasteWithDialog on the ScriptPane for the keymap's pasteWithDialog key. Unlike the plain
 * paste action, it needs a ScriptPane and shows only the default icon.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.config.KeymapManager;
import com.welneria.codeeditor.view.ScriptPane;
import com.welneria.framework.gui.CommonIcons;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class PasteWithDialogAction extends EditorAction<ScriptPane> {
    public PasteWithDialogAction(final ScriptPane editor) {
        super(editor);
        putValue(Action.SMALL_ICON, CommonIcons.DEFAULT_ICON);
    }

    @Override
    protected String getActionKey() {
        return KeymapManager.pasteWithDialog;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        getEditor().pasteWithDialog();
    }
}
