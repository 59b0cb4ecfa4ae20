/*
 * Shortcut schema listener that forwards accelerator changes to an EditorAction without keeping it
 * alive. Once the action is collected, this reference is enqueued on the queue passed in, where
 * EditorAction finds it and calls unregister to drop it from the manager.
 */
package com.welneria.editor.action2;

import com.jidesoft.shortcut.ShortcutSchemaEvent;
import com.jidesoft.shortcut.ShortcutSchemaListener;
import com.jidesoft.shortcut.ShortcutSchemaManager;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

// holds the action weakly so that the registered listener does not keep it alive
public class ShortcutSchemaListener2 extends WeakReference<EditorAction> implements ShortcutSchemaListener {
	/**
	 * Held weakly too, so unregister does nothing once the manager itself has been collected.
	 */
	private WeakReference<ShortcutSchemaManager> managerRef;

	public ShortcutSchemaListener2(EditorAction action, ReferenceQueue<? super EditorAction> referenceQueue,
			ShortcutSchemaManager manager) {
		super(action, referenceQueue);
		this.managerRef = new WeakReference<>(manager);
	}

	public void unregister() {
		ShortcutSchemaManager manager = managerRef.get();
		if (manager != null) {
			manager.removeShortcutSchemaListener(this);
		}
	}

	@Override
	public void shortcutSchemaChanged(ShortcutSchemaEvent event) {
		EditorAction action = get();
		// The action may be collected before unregister has run; events then have no effect.
		if (action == null) {
			return;
		}
		int type = event.getType();
		switch (type) {
		case KeyMapAction.shortcutSchemaChangedType:
			action.fireAcceleratorChanged();
			break;
		}
	}
}
