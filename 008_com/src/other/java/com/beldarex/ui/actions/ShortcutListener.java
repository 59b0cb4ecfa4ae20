/*
 * Schema listener that holds its action only through a weak reference, so being registered with
 * the shortcut manager does not keep the action alive. Once the action is collected, the reference
 * is queued and EditorAction removes this listener. It refreshes accelerators only for the key-map
 * event type.
 */
package com.beldarex.ui.actions;

import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaListener;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class ShortcutListener extends WeakReference<EditorAction> implements ShortcutSchemaListener {
	
	/**
	 * Also weak, so the listener does not keep the manager alive; removal is skipped once the
	 * manager is gone.
	 */
	private WeakReference<ShortcutSchemaManager> manager;
	
	public ShortcutListener(EditorAction action, ReferenceQueue<? super EditorAction> queue, ShortcutSchemaManager manager) {
		super(action, queue);
		this.manager = new WeakReference<ShortcutSchemaManager>(manager);
	}

	public void removeListener() {
		ShortcutSchemaManager m = manager.get();
		if (m != null) {
			m.removeShortcutSchemaListener(this);
		}
	}

	@Override
	public void shortcutSchemaChanged(ShortcutSchemaEvent e) {
		EditorAction action = get();
		if (action != null) {
			// Other event types are ignored, as are events arriving after the action has been
			// collected.
			if (e.getType() == KeyMapAction.KEY_MAP_EVENT_TYPE) {
				action.fireAcceleratorChanged();
			}
		}
	}

}
