/*
 * Indents the selected lines by calling indentSelection on the KeyMapEditor passed at
 * construction. The blank icon keeps the menu entry aligned with entries that have icons.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Indent the selection.
 */
public class IndentSelectionAction extends BaseEditorAction {

    public IndentSelectionAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Indent Selection");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }

    @Override
    protected String getShortcutName() {
        return "Indent Selection";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).indentSelection();
    }

}
