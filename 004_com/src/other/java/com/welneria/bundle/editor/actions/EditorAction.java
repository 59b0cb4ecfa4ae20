/*
 * Base for the editor's tool bar and menu actions. Each instance is bound to one editor and
 * registers a ShortcutSchemaRef listener on that editor's shortcut schema manager. Subclasses
 * supply a tracking name, which getValue uses to read the accelerator from the active schema, so
 * key bindings follow the schema rather than a value stored on the action.
 */
package com.welneria.bundle.editor.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

public abstract class EditorAction<E extends CodeEditor> extends ToolbarAction {

	public static final String BUTTON_GROUP_TAG = "editor";
	
	/**
	 * Static and shared by every action. Because Reference subclasses are enqueued by the garbage
	 * collector, refs polled from here belong to actions that have already been reclaimed.
	 */
	private static ReferenceQueue<EditorAction> referenceQueue = new ReferenceQueue<>();
	
	private static void flushReferenceQueue() {
		ShortcutSchemaRef t;
		// Releases every ref queued so far. It runs only when another action is constructed, so
		// stale refs wait until the next construction.
		while ((t = (ShortcutSchemaRef) referenceQueue.poll()) != null) {
			t.release();
		}
	}
	
	private E editor;
	
	public EditorAction(E editor) {
		// Must be assigned before getShortcutSchemaManager2 below, which reads it.
		this.editor = editor;
		
		putValue("buttonGroupTag", BUTTON_GROUP_TAG);
		
		flushReferenceQueue();
		
		ShortcutSchemaManager manager = getShortcutSchemaManager2();
		manager.addShortcutSchemaListener(
				new ShortcutSchemaRef(this, referenceQueue, manager));
	}
	
	protected abstract String getTrackingName();
	
	protected E getGroupSize() {
		return this.editor;
	}
	
	@Override
	public Object getValue(String key) {
		
		// For ACCELERATOR_KEY, returns the first keystroke of the first keyboard shortcut found
		// under getTrackingName(). For example, shortcuts [mouse, Ctrl+D] yield Ctrl+D. If no
		// keyboard shortcut has a keystroke, it falls back to the stored value.
		if (key.equals(ACCELERATOR_KEY)) {
			Shortcut[] sc = getShortcutSchemaManager2()
					.getActiveShortcutSchema()
					.getShortcuts(getTrackingName());
			
			if (sc.length > 0) {
				for (Shortcut st : sc) {
					if (st instanceof KeyboardShortcut) {
						KeyboardShortcut ks = (KeyboardShortcut) st;
						KeyStroke[] st_kst = ks.getKeyStrokes();
						if (st_kst.length > 0) {
							return st_kst[0];
						}
					}
				}
			}
			
		}
		
		return super.getValue(key);
	}
	
	protected ShortcutSchemaManager getShortcutSchemaManager2() {
		// The editor's input handler must be a DefaultInputHandler; any other type fails this
		// cast.
		DefaultInputHandler handler = (DefaultInputHandler) 
				this.editor.getInputHandler();
		
		return handler.getShortcutSchemaManager();
	}
	
	public void refreshAccelerator() {
		// With both values null the change is still fired, so listeners call getValue again and
		// pick up the schema's current accelerator.
		firePropertyChange(ACCELERATOR_KEY, null, null);
	}
	
	/**
	 * Empty hook; ToggleRectangularSelectionAction overrides it.
	 */
	public void updateCheckBoxItem(JCheckBoxMenuItem menuItem) {
		
	}
	
	public void onShortcutSchemaChanged() {
		
	}
	
}
