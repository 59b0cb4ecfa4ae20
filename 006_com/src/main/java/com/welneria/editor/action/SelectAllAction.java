/*
 * Selects all of the editor's text by calling selectAll on the KeyMapEditor passed at
 * construction. A blank icon keeps the menu entry aligned with entries that have icons.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Selects all text in the editor.
 */
public class SelectAllAction extends BaseEditorAction {

    public SelectAllAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Select All");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Select All";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).selectAll();
    }

}
