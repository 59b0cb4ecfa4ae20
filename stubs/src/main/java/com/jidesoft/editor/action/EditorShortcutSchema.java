// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.action), written only with the members this project calls.
package com.jidesoft.editor.action;

import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.ShortcutSchema;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import javax.swing.KeyStroke;

/** The built-in key map of the code editor's commands. */
public class EditorShortcutSchema extends ShortcutSchema {
    public EditorShortcutSchema() {
        super("Default");
        int ctrl = InputEvent.CTRL_DOWN_MASK;
        int shift = InputEvent.SHIFT_DOWN_MASK;
        bind("Clipboard Cut", KeyStroke.getKeyStroke(KeyEvent.VK_X, ctrl), KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, shift));
        bind("Clipboard Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, ctrl), KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, ctrl));
        bind("Clipboard Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, ctrl), KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, shift));
        bind("Select All", KeyStroke.getKeyStroke(KeyEvent.VK_A, ctrl));
        bind("Undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl));
        bind("Redo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl | shift), KeyStroke.getKeyStroke(KeyEvent.VK_Y, ctrl));
        bind("Delete Line", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, ctrl | shift));
        bind("Duplicate Line", KeyStroke.getKeyStroke(KeyEvent.VK_D, ctrl));
    }

    private void bind(String key, KeyStroke... strokes) {
        for (KeyStroke ks : strokes) {
            addShortcut(key, new KeyboardShortcut(ks));
        }
    }
}
