/*
 * Jumps to the next match of the current find criteria by calling findNext on the KeyMapEditor
 * passed at construction. A blank icon is set only so it aligns in menus.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Find the next instance of the find criteria.
 */
public class FindNextAction extends BaseEditorAction {

    public FindNextAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Find Next Occurrence");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Find Next Occurrence";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).findNext();
    }

}
