/*
 * Routes both press and release to KeyMapEditor.handleMousePress, since the popup trigger arrives
 * on press on some platforms and on release on others.
 */
package com.welneria.editor.keymap;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class EditorMouseAdapter extends MouseAdapter {
    final KeyMapEditor editor;

    EditorMouseAdapter(KeyMapEditor editor) {
        super();
        this.editor = editor;
    }

    @Override
    public void mousePressed(MouseEvent event) {
        editor.handleMousePress(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        editor.handleMousePress(event);
    }
}
