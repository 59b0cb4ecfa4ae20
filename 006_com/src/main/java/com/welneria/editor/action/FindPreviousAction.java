/*
 * Jumps to the previous match of the current find criteria by calling findPrevious on the
 * KeyMapEditor passed at construction. A blank icon is set only so it aligns in menus.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Finds the previous instance of the find criteria.
 */
public class FindPreviousAction extends BaseEditorAction {

    public FindPreviousAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Find Previous Occurrence");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Find Previous Occurrence";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).findPrevious();
    }

}
