/*
 * Clears the editor's selection on every drag event while the right mouse button is held; plain
 * mouse moves do nothing.
 */
package com.welneria.editor.keymap;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

class EditorMouseMotionListener implements MouseMotionListener {
    final KeyMapEditor editor;

    EditorMouseMotionListener(KeyMapEditor editor) {
        this.editor = editor;
    }

    @Override
    public void mouseDragged(MouseEvent event) {
        if (editor.isRightButtonDown(event)) {
            editor.getSelectionModel().clearSelection();
        }
    }

    @Override
    public void mouseMoved(MouseEvent event) {
    }
}
