/*
 * Passes shortcut schema change events on to a BaseEditorAction without keeping that action alive.
 * The listener is itself a weak reference to the action and is enqueued on the given queue once
 * the action is collected. BaseEditorAction drains that queue and calls unregister to remove each
 * dead listener from its manager.
 */
package com.welneria.editor.action;

import com.welneria.codeeditor.action.ShortcutSchemaAction;
import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaListener;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weakly referenced listener that updates the accelerator of an action when the key map has been changed.
 */
public class ShortcutSchemaListener2 extends WeakReference<BaseEditorAction> implements ShortcutSchemaListener
{
    /**
     * The manager is held weakly as well, so once it is collected unregister does nothing.
     */
    private WeakReference<ShortcutSchemaManager> managerRef;
    
    public ShortcutSchemaListener2(BaseEditorAction referent, ReferenceQueue<? super BaseEditorAction> queue, ShortcutSchemaManager manager)
    {
        super(referent, queue);
        this.managerRef = new WeakReference<ShortcutSchemaManager>(manager);
    }
    
    public void unregister()
    {
        ShortcutSchemaManager manager = managerRef.get();
        if (manager != null)
        {
            manager.removeShortcutSchemaListener(this);
        }
    }

    public void shortcutSchemaChanged(ShortcutSchemaEvent e) {
        BaseEditorAction action = get();
        // A null action means it was collected; the listener stays registered until the queue is
        // drained.
        if (action != null && e.getType() == ShortcutSchemaAction.EVENT_ID) {
            action.shortcutChanged();
        }
    }
};
