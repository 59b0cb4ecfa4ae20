/*
 * Removes one indent level from the selected lines by calling unindentSelection on the
 * KeyMapEditor passed at construction. A blank icon keeps the menu entry aligned.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Unindent selection
 */
public class UnindentSelectionAction extends BaseEditorAction {

    public UnindentSelectionAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Unindent Selection");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Unindent Selection";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).unindentSelection();
    }
}
