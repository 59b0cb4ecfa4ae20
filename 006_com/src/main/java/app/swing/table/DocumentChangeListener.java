/*
 * Watches the editor's document and turns editing off as soon as any change leaves text in the
 * text component. Inserts, removals and attribute changes all go through the same check.
 */
package app.swing.table;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A listener that disables editing when text is present.
 */
final class DocumentChangeListener implements DocumentListener {

    private final TextItemEditor editor;

    public DocumentChangeListener(TextItemEditor editor) {
        this.editor = editor;
    }

    public void changedUpdate(DocumentEvent event) {
        update();
    }

    public void insertUpdate(DocumentEvent event) {
        update();
    }

    public void removeUpdate(DocumentEvent event) {
        update();
    }

    private void update() {
        if (textLength() > 0) {
            editor.setEditable(false);
        }
    }

    private int textLength() {
        // Returns -1 when no text component is set, so update leaves the editor as it is.
        return editor.textComponent != null ? editor.textComponent.getText().length() : -1;
    }
}
