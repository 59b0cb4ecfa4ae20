package com.welneria.editor.action;

import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaListener;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Shortcut schema listener used by BaseEditorAction that holds its action
 * weakly, so that the action can be collected.
 */
public class EditorReferenceListener extends WeakReference implements ShortcutSchemaListener {
    /**
     * The manager is also held weakly, so this listener keeps neither the manager nor the action
     * alive.
     */
    private WeakReference managerRef;
    
    public EditorReferenceListener(BaseEditorAction obj,
    	    ReferenceQueue queue, ShortcutSchemaManager manager) {
    	// Registering with the queue lets BaseEditorAction find this reference after its action is
    	// collected.
    	super(obj, queue);
		this.managerRef = new WeakReference(manager); 
    }
    
    /**
     * Removes this listener from the shortcut schema manager.
     */
    public void removeListener() {
    	ShortcutSchemaManager manager = (ShortcutSchemaManager) managerRef.get();
    	if (manager != null) {
    		// If the manager has already been collected, there is nothing to unregister from.
    		manager.removeShortcutSchemaListener(this);
    	}
    }

    /**
     * Refreshes the accelerator key of the action when the shortcuts changed.
     */
    public void shortcutSchemaChanged(ShortcutSchemaEvent evt) {
    	BaseEditorAction action = (BaseEditorAction) get();
    	if (action != null) {
            // Only events of KeyMapAction's custom type trigger a refresh; other schema events are
            // ignored.
            if(evt.getType() == KeyMapAction.SHORTCUT_CHANGED_EVENT) {
                action.refreshAcceleratorKey();
            }
    	}
    }
}
