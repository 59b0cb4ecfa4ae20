package com.welneria.codeeditor.action;

import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaListener;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Shortcut schema listener of an EditorAction that holds the action weakly, so the registration
 * does not keep the action alive. Once the action is collected, EditorAction finds this reference
 * in its queue and calls dispose.
 */
class ActionReference extends WeakReference<EditorAction> implements ShortcutSchemaListener {
    /** Held weakly too, so the listener keeps neither the manager nor the action alive. */
    private final WeakReference<ShortcutSchemaManager> managerRef;

    ActionReference(EditorAction action, ReferenceQueue<? super EditorAction> queue, ShortcutSchemaManager manager) {
        super(action, queue);
        this.managerRef = new WeakReference<>(manager);
    }

    /**
     * Removes this listener from its manager, if the manager is still there.
     */
    void dispose() {
        ShortcutSchemaManager manager = managerRef.get();
        if (manager != null) {
            manager.removeShortcutSchemaListener(this);
        }
    }

    /**
     * Refreshes the accelerator of the action when ShortcutSchemaAction reports changed shortcuts.
     */
    @Override
    public void shortcutSchemaChanged(ShortcutSchemaEvent event) {
        EditorAction action = get();
        if (action != null && event.getType() == ShortcutSchemaAction.EVENT_ID) {
            action.refreshAccelerator();
        }
    }
}
