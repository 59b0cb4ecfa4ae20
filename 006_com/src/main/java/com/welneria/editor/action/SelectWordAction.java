/*
 * Selects the word at the caret by calling selectWord on the KeyMapEditor passed at construction.
 * A blank icon keeps the menu entry aligned with entries that have icons.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Selects the word at caret in the editor.
 */
public class SelectWordAction extends BaseEditorAction {

    public SelectWordAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Select Word at Caret");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Select Word at Caret";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).selectWord();
    }

}
