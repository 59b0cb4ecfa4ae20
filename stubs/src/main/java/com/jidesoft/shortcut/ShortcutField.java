// Stand-in for the commercial JIDE class of this name (com.jidesoft.shortcut), written only with the members this project calls.
package com.jidesoft.shortcut;

import com.jidesoft.swing.LabeledTextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

/**
 * A field that records the key stroke typed into it (instead of text) and shows it; a change
 * fires the property "keyStroke".
 */
public class ShortcutField extends LabeledTextField {
    private KeyStroke keyStroke;

    public ShortcutField() {
        super();
        getTextField().setEditable(false);
        getTextField().setFocusTraversalKeysEnabled(false);
        getTextField().addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                int code = e.getKeyCode();
                if (code == KeyEvent.VK_SHIFT || code == KeyEvent.VK_CONTROL || code == KeyEvent.VK_ALT
                        || code == KeyEvent.VK_META || code == KeyEvent.VK_UNDEFINED) {
                    return;
                }
                setKeyStroke(KeyStroke.getKeyStroke(code, e.getModifiersEx()));
                e.consume();
            }
        });
    }

    public KeyStroke getKeyStroke() {
        return keyStroke;
    }

    public void setKeyStroke(KeyStroke keyStroke) {
        KeyStroke old = this.keyStroke;
        this.keyStroke = keyStroke;
        getTextField().setText(keyStroke == null ? "" : new KeyboardShortcut(keyStroke).toString());
        firePropertyChange("keyStroke", old, keyStroke);
    }
}
