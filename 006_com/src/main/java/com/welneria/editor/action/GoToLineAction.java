/*
 * Asks the user for a line number to jump to by calling promptGotoLine on the KeyMapEditor passed
 * at construction.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Go to a line in the editor.
 */
public class GoToLineAction extends BaseEditorAction {

    public GoToLineAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Go To Line");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        // This is the key in the shortcut schema that sets the accelerator. It is separate from
        // the display NAME.
        return "Goto Line";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).promptGotoLine();
    }

}
