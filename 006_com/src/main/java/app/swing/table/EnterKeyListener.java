/*
 * Key handler that each TextItemEditor adds to its text component; a Ctrl+Enter press hands the
 * component's current text to applyText.
 */
package app.swing.table;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.JTextComponent;

/**
 * Applies the text to the editor when <code>Ctrl+Enter</code> is pressed.
 */
class EnterKeyListener extends KeyAdapter {

    private final JTextComponent textComponent;
    private final TextItemEditor editor;

    EnterKeyListener(TextItemEditor editor, JTextComponent textComponent) {
        this.editor = editor;
        this.textComponent = textComponent;
    }

    public void keyPressed(KeyEvent event) {
        // The modifiers are compared for exact equality, so Ctrl+Shift+Enter or Ctrl+Alt+Enter is
        // ignored.
        if (KeyEvent.VK_ENTER == event.getKeyCode() && KeyEvent.CTRL_MASK == event.getModifiers()) {
            // Passes false because the text came from the component itself, so applyText must not
            // write it back.
            editor.applyText(textComponent.getText(), false);
        }
    }
}
