/*
 * Starts the editor's quick search by calling quickSearch with an empty string on the KeyMapEditor
 * passed at construction. A blank icon keeps the menu entry aligned.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Starts a quick search in the editor.
 */
public class QuickSearchAction extends BaseEditorAction {

    public QuickSearchAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Quick Search");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Quick Search";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).quickSearch("");
    }

}
