/*
 * Base for editor commands bound to a ScriptModel or a subtype of it. Each action publishes its
 * keymap key as the action command, listens to the editor's shortcut schema manager, and reports
 * as its accelerator the first key stroke that the active schema maps to that key.
 * refreshAccelerator makes components read getValue again, and insertText lets subclasses replace
 * the selection and place the caret after the new text.
 */
package com.welneria.codeeditor.action;

import com.welneria.codeeditor.view.ScriptModel;
import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;

import javax.annotation.Nullable;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public abstract class EditorAction<E extends ScriptModel> extends ToolbarAction {
    public static final String GROUP_TAG = "editor";

    /**
     * Shared by all instances: listeners built in register are tied to this queue, and
     * purgeReferences disposes whatever the queue has handed back.
     */
    private static ReferenceQueue<EditorAction> referenceQueue = new ReferenceQueue<>();

    private static void purgeReferences() {
        for (ActionReference ref; (ref = (ActionReference) referenceQueue.poll()) != null; ) {
            ref.dispose();
        }
    }

    private E editor;

    /**
     * Registration runs inside this constructor, before subclass fields are set, so getActionKey
     * must not read subclass instance state. With the default getShortcutSchemaManager, a null
     * editor throws here.
     */
    public EditorAction(E editor) {
        this.editor = editor;
        if (shouldRegister()) {
            register();
        }
    }

    protected boolean shouldRegister() {
        return true;
    }

    protected void register() {
        putValue(Action.ACTION_COMMAND_KEY, getActionKey());
        putValue("buttonGroupTag", GROUP_TAG);
        purgeReferences();
        ShortcutSchemaManager manager = getShortcutSchemaManager();
        if (manager != null) {
            manager.addShortcutSchemaListener(new ActionReference(this, referenceQueue, manager));
        }
    }

    protected E getEditor() {
        return editor;
    }

    protected abstract String getActionKey();

    @Override
    public Object getValue(String key) {
        ShortcutSchemaManager manager = getShortcutSchemaManager();
        // Example: if the schema maps this key first to a mouse shortcut and then to a two-stroke
        // keyboard shortcut, the first stroke of the keyboard shortcut is returned. With no
        // manager or no keyboard shortcut, the stored value is used.
        if (key.equals(Action.ACCELERATOR_KEY) && manager != null) {
            for (Shortcut shortcut : manager.getActiveShortcutSchema().getShortcuts(getActionKey())) {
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

    @Nullable
    protected ShortcutSchemaManager getShortcutSchemaManager() {
        return editor.getShortcutSchemaManager2();
    }

    public void refreshAccelerator() {
        // The change still fires with null old and new values, because only equal non-null values
        // are suppressed.
        firePropertyChange(Action.ACCELERATOR_KEY, null, null);  // force re-calculate
    }

    public void updateMenuItem(JCheckBoxMenuItem menuItem) {

    }

    public void updateState() {
    }

    protected void insertText(String text) {
        ScriptModel model = getEditor();
        // Example: replacing the selection 5 to 8 with "xy" gives pos 8 and length 3, so the caret
        // lands at 8 + 2 - 3 = 7, the end of the new text. With no selection and the caret at 4,
        // it lands at 6.
        int pos = model.hasSelection2() ? model.getSelectionEnd() : model.getCaretPosition();
        String selectedText = model.getSelectedText();
        int selectedLength = selectedText == null ? 0 : selectedText.length();
        model.setSelectedText(text);
        model.setCaretPosition(pos + text.length() - selectedLength);
        model.focusEditor();
    }
}
