/*
 * Each time the dialog window is activated, moves keyboard focus to its editor through the
 * package-private editor field.
 */
package com.welneria.editor.keymap;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class EditorWindowListener extends WindowAdapter {
    final EditorDialog dialog;

    EditorWindowListener(EditorDialog dialog) {
        super();
        this.dialog = dialog;
    }

    @Override
    public void windowActivated(WindowEvent e) {
    	// Give editor the focus
        dialog.editor.requestFocus();
    }
}
