package com.welneria.editor.action;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

/**
 * The parent of all actions for the editor.
 */
public abstract class BaseEditorAction extends ToolbarAction  {
	public static final String EDITOR_GROUP = "editor";
	
    /**
     * Listener references whose actions have been garbage-collected are enqueued here and then
     * drained.
     */
    private static ReferenceQueue queue = new ReferenceQueue(); 
    private static void drainQueue() {
    	EditorReferenceListener ref = null;
    	// This removes the schema listeners of actions that have already been collected, so
    	// managers stop holding dead wrappers.
    	while ((ref = (EditorReferenceListener)queue.poll()) != null) {
    		ref.removeListener();
    	}
    }
    
	private CodeEditor editor;

    public BaseEditorAction(CodeEditor editor) {
    	this.editor = editor;
        // Every editor action carries the "editor" button group tag.
        putValue("buttonGroupTag", EDITOR_GROUP);
        
        // unregister the listeners of actions that were already collected
        drainQueue();
        // The listener holds this action only weakly, so registering it does not keep the action
        // alive.
        ShortcutSchemaManager mgr = getSizeMode();
        mgr.addShortcutSchemaListener(new EditorReferenceListener(this, 
        		queue, mgr));
    }

    /**
     * Gets the shortcut name.
     */
    protected abstract String getShortcutName();
	
    protected CodeEditor getEditor() {
    	return editor;
    }
    
    /**
     * Retrieves the value for the specified key; the accelerator key is taken
     * from the active shortcut schema.
     * @param key The key of the value.
     * @return The value.
     */
    @Override
    public Object getValue(String key) {
        if(key.equals(javax.swing.Action.ACCELERATOR_KEY)) {
        	ShortcutSchemaManager schemaMgr = getSizeMode();
        	// The shortcut is taken from the active schema on every call, so a schema change shows
        	// up without caching.
        	Shortcut[] shortcuts = schemaMgr.getActiveShortcutSchema().getShortcuts(getShortcutName());
        	if (shortcuts.length > 0) {
				for (Shortcut shortcut : shortcuts) {
					if (shortcut instanceof KeyboardShortcut) {
						KeyStroke[] keyStrokes = ((KeyboardShortcut)shortcut).getKeyStrokes();
						if (keyStrokes.length > 0) {
							// Only the first keystroke of the first keyboard shortcut is used;
							// non-keyboard shortcuts are skipped.
							return keyStrokes[0];
						}
					}
				}
        	}
        }
        // If no keystroke is found, the lookup falls back to any accelerator stored directly with
        // putValue.
        return super.getValue(key);
    }

    /**
     * Gets the shortcut schema manager of the editor's input handler.
     * @return The shortcut schema manager.
     */
    protected ShortcutSchemaManager getSizeMode() {
        // The cast assumes the editor's input handler is a DefaultInputHandler; any other handler
        // throws ClassCastException.
        return ((DefaultInputHandler)editor.getInputHandler()).getShortcutSchemaManager();
    }

    /**
     * Refresh the Accelerator Key for this action.
     */
    public void refreshAcceleratorKey() {
        // Passing null for both values makes the change always fire, so listeners read the
        // accelerator again through getValue.
        firePropertyChange(ACCELERATOR_KEY, null, null);
    }

    public void updateEnabled() {
    	// Empty by default; subclasses whose state depends on the editor override this.
    	;
    }

    public void updateCheckBox(JCheckBoxMenuItem cb) {
    	// Empty by default; only toggling actions set the check state.
    	;
    }
}
