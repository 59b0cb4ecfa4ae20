/*
 * Base for editor commands that are tied to one TextEditor subtype and take their keyboard
 * accelerator from the editor's shortcut schema rather than from a stored value. The constructor
 * stores the editor and, unless a subclass opts out, registers the action: it names the action by
 * its id, tags it with the editor button group and subscribes a listener to the schema manager.
 * Those listeners share one static reference queue, and each registration first disposes of stale
 * entries in it. getValue recomputes ACCELERATOR_KEY from the active schema on every call, and
 * refreshAccelerator makes listeners read it again.
 */
package com.welneria.codeeditor.actions;

import com.welneria.codeeditor.editor.TextEditor;
import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;

import javax.annotation.Nullable;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public abstract class EditorAction<E extends TextEditor> extends ToolbarAction {
    public static final String ACTION_GROUP_TAG = "editor";
    /**
     * Shared by all editor actions; every listener created in register is handed this queue.
     * Results of poll are cast to ShortcutListener.
     */
    private static ReferenceQueue<EditorAction> referenceQueue = new ReferenceQueue<>();
    
    
    private E editor;
    
    // Disposes the schema listeners whose actions have been garbage collected.
    private static void processStaleReferences() {
        ShortcutListener listener;
        while ((listener = (ShortcutListener) referenceQueue.poll()) != null) {
            listener.dispose();
        }
    }
    
    public EditorAction(E editor) {
        // Assigned before register runs, because register reaches getShortcutManager, which reads
        // this field.
        this.editor = editor;
        
        if (createToggleButtonBase()) {
            register();
        }
    }
    
    /**
     * Called from the constructor, so an override runs before the subclass's own field
     * initializers. Returning false skips register, which leaves the action unnamed and without a
     * schema listener.
     */
    protected boolean createToggleButtonBase() {
        return true;
    }
    
    protected void register() {
        setActionName(getActionId());
        putValue("buttonGroupTag", ACTION_GROUP_TAG);
        
        // Stale listeners are disposed of before a new one is added, so repeated registrations
        // clean up after earlier actions.
        processStaleReferences();
        
        ShortcutSchemaManager manager = getShortcutManager();
        if (manager != null) {
            manager.addShortcutSchemaListener(new ShortcutListener(this, referenceQueue, manager));
        }
    }
    
    protected E currentSize() {
        return editor;
    }
    
    protected abstract String getActionId();
    
    @Override
    public Object getValue(String key) {
        ShortcutSchemaManager manager = getShortcutManager();
        // The accelerator is the first keystroke bound in the active shortcut schema
        if (key.equals(ACCELERATOR_KEY) && manager != null) {
            // Non-keyboard shortcuts and keyboard shortcuts with no keystrokes are skipped. For
            // example, with the bindings [non-keyboard, keyboard(Ctrl+K, Ctrl+C)] the result is
            // Ctrl+K. If no binding qualifies, the stored value is returned.
            for (Shortcut shortcut : manager.getActiveShortcutSchema().getShortcuts(getActionId())) {
                if (shortcut instanceof KeyboardShortcut keyboardShortcut) {
                    KeyStroke[] keyStrokes = keyboardShortcut.getKeyStrokes();
                    
                    if (keyStrokes.length > 0) {
                        return keyStrokes[0];
                    }
                }
            }
        }
        
        return super.getValue(key);
    }
    
    /**
     * May return null; register and getValue then skip all schema work.
     */
    protected @Nullable ShortcutSchemaManager getShortcutManager() {
        return editor.getShortcutSchemaManager();
    }
    
    public void refreshAccelerator() {
        // Both values are null, so listeners cannot compare an old and a new value and must read
        // the accelerator again through getValue.
        firePropertyChange(ACCELERATOR_KEY, null, null);
    }
    
    /**
     * No-op by default; subclasses that have an on/off state override it to sync the menu check
     * box.
     */
    public void updateCheckState(JCheckBoxMenuItem menu) {}
    
    public void updateEnabled() {}
    
    /**
     * Replaces the selection, or inserts at the caret when there is none, and then puts the caret
     * right after the inserted text.
     */
    protected void insertText(final String replacement) {
        final TextEditor currentTextEditor = currentSize();
        int caretPosition;
        if (currentTextEditor.isSelectionActive()) {
            // The end offset is used because the text being replaced lies just before it.
            caretPosition = currentTextEditor.getSelectionEnd();
        } else {
            caretPosition = currentTextEditor.getCaretPosition();
        }
        
        // This must be read before setSelectedText, because the selection is gone afterwards.
        String selectedText = currentTextEditor.getSelectedText();
        int selectedTextLength = selectedText == null ? 0 : selectedText.length();
        
        currentTextEditor.setSelectedText(replacement);
        
        // The caret moves by the net change in length. For example, replacing the selection 10..14
        // with "xy" gives 14 + 2 - 4 = 12, and inserting "foo" at caret 5 with no selection gives
        // 5 + 3 - 0 = 8.
        currentTextEditor.setCaretPosition(caretPosition + replacement.length() - selectedTextLength);
        
        currentTextEditor.afterTextInserted();
    }
}
