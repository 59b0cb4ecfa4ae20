/*
 * Pastes clipboard text by way of a dialog, calling pasteWithDialog on the KeyMapEditor passed at
 * construction. A blank icon keeps the menu entry aligned.
 */
package com.welneria.editor.action;

import com.welneria.editor.keymap.KeyMapEditor;
import com.welneria.framework.gui.SwingUtils;

import java.awt.event.ActionEvent;

/**
 * Pastes the clipboard text with a dialog.
 */
public class PasteWithDialogAction extends BaseEditorAction {

    public PasteWithDialogAction(KeyMapEditor editor) {
        super(editor);
        putValue(NAME, "Paste With Dialog");
        putValue(SMALL_ICON, SwingUtils.BLANK_ICON);
    }
    
    @Override
    protected String getShortcutName() {
        // This is the key in the shortcut schema that sets the accelerator. It is separate from
        // the display NAME.
        return "Clipboard Paste with Dialog";
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        ((KeyMapEditor)getEditor()).pasteWithDialog();
    }

}
