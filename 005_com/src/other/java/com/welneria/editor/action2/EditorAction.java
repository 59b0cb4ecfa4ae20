/*
 * Base for actions bound to one editor view. The constructor stores the editor, tags the action
 * with the "editor" button group, purges listeners of collected actions and, when the editor has a
 * shortcut manager, registers a weakly held listener with it. The accelerator is never stored:
 * getValue looks it up on each call in the active schema under getActionName, and
 * fireAcceleratorChanged prompts components to ask again.
 */
package com.welneria.editor.action2;

import com.welneria.editor.EditorView;
import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchema;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;

import javax.annotation.Nullable;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public abstract class EditorAction<E extends EditorView> extends ToolbarAction {
	public static final String buttonGroupTag = "editor";

	private static ReferenceQueue<EditorAction> referenceQueue = new ReferenceQueue<>();

	// removes the listeners of actions that have been garbage collected
	private static void expungeStaleReferences() {
		ShortcutSchemaListener2 ref;
		while ((ref = (ShortcutSchemaListener2) referenceQueue.poll()) != null) {
			ref.unregister();
		}
	}

	private E editor;

	public EditorAction(E editor) {
		this.editor = editor;
		putValue("buttonGroupTag", buttonGroupTag);
		expungeStaleReferences();
		ShortcutSchemaManager mgr = getShortcutSchemaManager();
		if (mgr != null)
			mgr.addShortcutSchemaListener(new ShortcutSchemaListener2(this, referenceQueue, mgr));
	}

	protected E getEditor() {
		return editor;
	}

	protected abstract String getActionName();

	// handle AcceleratorKey dynamically since accelerators can change
	@Override
	public Object getValue(String key) {
		ShortcutSchemaManager mgr = getShortcutSchemaManager();
		if (key.equals(ACCELERATOR_KEY) && mgr != null) {
			ShortcutSchema schema = mgr.getActiveShortcutSchema();
			// The first keyboard shortcut that has at least one keystroke supplies its first
			// keystroke; otherwise the stored value is returned.
			Shortcut[] shortcuts = schema.getShortcuts(getActionName());
			for (Shortcut t : shortcuts) {
				if (t instanceof KeyboardShortcut) {
					KeyStroke[] strokes = ((KeyboardShortcut) t).getKeyStrokes();
					if (strokes.length > 0) {
						return strokes[0];
					}
				}
			}
		}
		return super.getValue(key);
	}

	@Nullable
	protected ShortcutSchemaManager getShortcutSchemaManager() {
		return editor.getShortcutManager();
	}

	public void fireAcceleratorChanged() {
		// Null old and new values still reach listeners, since property change support only drops
		// events whose values are equal and non-null.
		firePropertyChange(ACCELERATOR_KEY, null, null);
	}

	public void updateCheckBoxMenuItem(JCheckBoxMenuItem menuItem) {
	}

	public void updateEnabled() {
	}

	// replaces the selection and moves the caret behind the inserted text
	protected void insertText(String what) {
		E editor = getEditor();
		// With text selected from 10 to 14 and what = "abc", pos is 14 and selection is 4, so the
		// caret goes to 14 + 3 - 4 = 13, right after the inserted text; with no selection and the
		// caret at 5 it goes to 8.
		int pos = editor.hasSelection2() ? editor.getSelectionEnd() : editor.getCaretPosition();
		String selectedText = editor.getSelectedText();
		int selection = selectedText == null ? 0 : selectedText.length();
		editor.setSelectedText(what);
		editor.setCaretPosition(pos + what.length() - selection);

		editor.focusEditor();
	}
}
