/*
 * Forwards focus loss on a TextItemEditor's text component to handleFocusLost, which commits the
 * text on a permanent focus loss.
 */
package app.swing.table;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class FocusLostListener extends FocusAdapter {

    private final TextItemEditor editor;

    FocusLostListener(TextItemEditor editor) {
        this.editor = editor;
    }

    public void focusLost(FocusEvent event) {
        TextItemEditor.handleFocusLost(editor, event);
    }
}
