/*
 * Gives the dialog's keys priority inside the editor: F1 with no modifiers clicks the help button,
 * Alt+O clicks the primary button and Alt+C calls confirm directly; returning true stops
 * KeyMapEditor from processing the key further.
 */
package com.welneria.editor.keymap;

import java.awt.event.KeyEvent;

import javax.swing.text.BadLocationException;

class EditorKeyHandler implements KeyEventHandler {
    final EditorDialog dialog;

    EditorKeyHandler(EditorDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean handleKeyEvent(KeyEvent e) throws BadLocationException {
        switch (e.getKeyCode()) {
            case KeyEvent.VK_F1:
                // Modifiers must match exactly, so Shift+F1 or Ctrl+Alt+O fall through to the
                // editor.
                if (e.getModifiersEx() == 0) {
                    dialog.getHelpButton().doClick(0);
                    return true;
                }
                break;
            case KeyEvent.VK_O:
                if (e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) {
                    dialog.getPrimaryButton().doClick(0);
                    return true;
                }
                break;
            case KeyEvent.VK_C:
                if (e.getModifiersEx() == KeyEvent.ALT_DOWN_MASK) {
                    dialog.confirm();
                    return true;
                }
        }
        
        // Assume not processed
        return false;
    }
}
