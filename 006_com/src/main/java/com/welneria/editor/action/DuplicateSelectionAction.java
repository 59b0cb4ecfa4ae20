/*
 * Duplicates the selected text by calling duplicateSelection on the KeyMapEditor passed at
 * construction. The action has a blank icon, so it lines up with other menu entries.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Duplicates selection.
 */
public class DuplicateSelectionAction extends BaseEditorAction {

    public DuplicateSelectionAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Duplicate Selection");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        // This is the key in the shortcut schema that sets the accelerator. It is separate from
        // the display NAME.
        return "Duplication Selection";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).duplicateSelection();
    }

}
