/*
 * Selects all text in a TextItemEditor's component when focus arrives without a mouse press, as
 * with Tab, and forwards focus loss to handleFocusLost. A press sets pointerPressed, and the next
 * focus gain clears the flag instead of selecting.
 */
package app.swing.table;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SelectAllOnFocusListener extends MouseAdapter implements FocusListener {

    private boolean pointerPressed;
    private final TextItemEditor editor;

    public SelectAllOnFocusListener(TextItemEditor editor) {
        this.editor = editor;
        pointerPressed = false;
    }

    public void focusGained(FocusEvent event) {
        if (!pointerPressed) {
            editor.textComponent.selectAll();
        }
        pointerPressed = false;
    }

    public void focusLost(FocusEvent event) {
        TextItemEditor.handleFocusLost(editor, event);
    }

    public void mousePressed(MouseEvent event) {
        pointerPressed = true;
    }
}
