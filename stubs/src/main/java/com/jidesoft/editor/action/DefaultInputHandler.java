// Stand-in for the commercial JIDE class of this name (com.jidesoft.editor.action), written only with the members this project calls.
package com.jidesoft.editor.action;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchema;
import com.jidesoft.shortcut.ShortcutSchemaManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Input handler that looks each pressed key stroke up in the active schema of its
 * {@link ShortcutSchemaManager} and runs the command bound to it.
 */
public class DefaultInputHandler extends InputHandler {
    private ShortcutSchemaManager shortcutSchemaManager;

    public DefaultInputHandler() {
        ShortcutSchemaManager manager = new ShortcutSchemaManager();
        manager.addShortcutSchema(new EditorShortcutSchema());
        shortcutSchemaManager = manager;
    }

    public ShortcutSchemaManager getShortcutSchemaManager() {
        return shortcutSchemaManager;
    }

    public void setShortcutSchemaManager(ShortcutSchemaManager manager) {
        this.shortcutSchemaManager = manager;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.isConsumed() || shortcutSchemaManager == null) {
            return;
        }
        ShortcutSchema schema = shortcutSchemaManager.getActiveShortcutSchema();
        if (schema == null) {
            return;
        }
        KeyStroke pressed = KeyStroke.getKeyStrokeForEvent(e);
        for (String key : schema.getShortcutKeys()) {
            for (Shortcut s : schema.getShortcuts(key)) {
                if (s instanceof KeyboardShortcut && ((KeyboardShortcut) s).getKeyStrokes().length == 1
                        && pressed.equals(((KeyboardShortcut) s).getKeyStroke())) {
                    Action action = getAction(key);
                    CodeEditor editor = getCodeEditor(e);
                    if (action != null && action.isEnabled()) {
                        action.actionPerformed(new ActionEvent(editor != null ? editor : e.getSource(),
                                ActionEvent.ACTION_PERFORMED, key));
                        e.consume();
                        return;
                    }
                }
            }
        }
    }
}
