package com.welneria.editor.action;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

/**
 * Base class for editor actions whose accelerator key is taken from the active shortcut schema of the editor.
 */
public abstract class BaseEditorAction<E extends CodeEditor> extends ToolbarAction
{
    public static final String EDITOR_GROUP_TAG = "editor";
    
    /**
     * Shared by all actions: when an action is collected, its listener wrapper is queued here for
     * removal from its manager.
     */
    private static ReferenceQueue<BaseEditorAction> staleListenerQueue = new ReferenceQueue<BaseEditorAction>();
    
	private E editor;
    
    // Unregisters the listeners whose actions have been garbage collected.
    private static void purgeStaleListeners()
    {
        for(;;)
        {
            // poll never blocks, so this loop drains only what is already queued and returns on
            // the first null.
            ShortcutSchemaListener2 staleListener = (ShortcutSchemaListener2) staleListenerQueue.poll();
            
            if (staleListener == null)
            {
                return;
            }
            staleListener.unregister();
        }
    }

	/**
	 * The editor must already have a DefaultInputHandler, because getShortcutSchemaManager2 casts
	 * to it.
	 */
	public BaseEditorAction(E editor)
	{
        this.editor = editor;
        
        putValue("buttonGroupTag", EDITOR_GROUP_TAG);

        // Stale listeners are only cleared when a new action is created, so purging depends on
        // actions continuing to be constructed.
        purgeStaleListeners();
        
        ShortcutSchemaManager manager = getShortcutSchemaManager2();
        // The listener holds the action only weakly, so registering it does not keep the action
        // alive through the manager.
        manager.addShortcutSchemaListener(new ShortcutSchemaListener2(this, staleListenerQueue, manager));
	}

    protected abstract String getShortcutName();
    
    protected E getEditor()
    {
        return editor;
    }
    
    /**
     * For the accelerator key, returns the first key stroke of the first keyboard shortcut in the active shortcut
     * schema that has one. Otherwise the stored value is returned.
     *
     * @see com.jidesoft.shortcut.ShortcutSchema#getShortcuts(String)
     */
    @Override
    public Object getValue(String key) {
        if (key.equals(Action.ACCELERATOR_KEY)) {
            ShortcutSchemaManager manager = getShortcutSchemaManager2();
            // Looked up on every call, so a schema change takes effect without storing a new
            // accelerator value.
            Shortcut[] shortcuts = manager.getActiveShortcutSchema().getShortcuts(getShortcutName());
            if (shortcuts.length > 0) {
                for (Shortcut shortcut : shortcuts) {
                    if (shortcut instanceof KeyboardShortcut) {
                        KeyStroke[] keyStrokes = ((KeyboardShortcut) shortcut).getKeyStrokes();
                        if (keyStrokes.length > 0) {
                            return keyStrokes[0];
                        }
                    }
                }
            }
        }
        return super.getValue(key);
    }
    
    
    /**
     * Gets the ShortcutSchemaManager of the editor's input handler.
     *
     * @return the ShortcutSchemaManager.
     */
    protected ShortcutSchemaManager getShortcutSchemaManager2() {
        return ((DefaultInputHandler)editor.getInputHandler()).getShortcutSchemaManager();
    }
    
    /**
     * Tells the action that shortcut has been changed.
     */
    public void shortcutChanged() {
        // Null old and new values still notify listeners, which then call getValue again and get
        // the current key stroke.
        firePropertyChange(ACCELERATOR_KEY, null, null);
    }

    /**
     * No-op by default; toggle actions override this to sync a check box with their state.
     */
    public void updateMenuItem(JCheckBoxMenuItem button)
    {
        
    }
    
	 public void refresh()
	    {
	        // Override me
	    }
}
