/*
 * Base class for editor actions. It binds an action to one editor and supplies its accelerator
 * from the editor's active shortcut schema, under the name each subclass returns. It also keeps
 * accelerators current when the schema changes. Each constructor registers a weakly held
 * ShortcutListener with the shortcut manager, after first removing listeners whose actions were
 * garbage-collected, so dead actions do not pile up in the manager.
 */
package com.beldarex.ui.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public abstract class EditorAction<E extends CodeEditor> extends ToolbarAction  {
    
    public static final String EDITOR_TAG = "editor";

    /**
     * Receives each ShortcutListener once its action has been collected. Only ShortcutListener
     * instances are registered with this queue, which is why the cast in expungeStaleListeners
     * holds.
     */
    private static ReferenceQueue<EditorAction> staleListeners = new ReferenceQueue<EditorAction>();

    private static void expungeStaleListeners() {
        Object o;
        while ((o = staleListeners.poll()) != null) {
            ((ShortcutListener) o).removeListener();
        }
    }

    private E editor;
    
    public EditorAction( E editor ) {
        this.editor = editor;
        putValue("buttonGroupTag", EDITOR_TAG);
        // Cleanup runs on every construction, so stale listeners are removed when the next action
        // is built.
        expungeStaleListeners();
        ShortcutSchemaManager m = getShortcutManager();
        m.addShortcutSchemaListener(new ShortcutListener(this, staleListeners, m));
    }
    
    protected abstract String getActionName();
    
    protected E getEditor() {
        return editor;
    }
    
    @Override
    public Object getValue(String key) {
        // The accelerator is the first keystroke of the first keyboard shortcut in the active
        // schema that has any keystrokes. If none is found, the value stored with putValue is
        // returned.
        if (key.equals(ACCELERATOR_KEY)) {
            ShortcutSchemaManager m = getShortcutManager();
            Shortcut[] shortcuts = m.getActiveShortcutSchema().getShortcuts(getActionName());
            if (shortcuts.length > 0) {
                for (Shortcut s : shortcuts) {
                    if (s instanceof KeyboardShortcut) {
                        KeyStroke[] keyStrokes = ((KeyboardShortcut) s).getKeyStrokes();
                        if (keyStrokes.length > 0) {
                            return keyStrokes[0];
                        }
                    }
                }
            }
        }
        return super.getValue(key);
    }

    protected ShortcutSchemaManager getShortcutManager() {
        // Requires the editor's input handler to be a DefaultInputHandler; any other handler makes
        // this cast fail.
        return ((DefaultInputHandler) editor.getInputHandler()).getShortcutSchemaManager();
    }

    public void fireAcceleratorChanged() {
        // Both values are null, so the change is not dropped as equal. Listeners such as menu
        // items then re-read the accelerator through getValue.
        firePropertyChange(ACCELERATOR_KEY, null, null);
    }

    public void configureMenuItem(JCheckBoxMenuItem menuItem) {
    }

    /**
     * Does nothing by default; subclasses override it to set the enabled state from the editor.
     */
    public void updateEnabled() { }
}
