package com.welneria.framework.gui.view;

import com.welneria.framework.gui.undo.ManagedEdit;

import java.lang.ref.WeakReference;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * One step of view navigation, from the item left to the item reached. Undo goes back to the item
 * left, redo forward to the item reached.
 */
public class NavigationEntry extends ManagedEdit {
	private final ViewNavigationHistory owner;
	// Weak references let removed items be garbage collected; undo or redo then selects nothing.
	private final WeakReference<Item> previous;
	private final WeakReference<Item> next;

	public NavigationEntry(ViewNavigationHistory owner, Item from, Item to) {
		this.owner = owner;
		previous = new WeakReference<Item>(from);
		next = new WeakReference<Item>(to);
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		restore(previous);
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		restore(next);
	}

	private void restore(WeakReference<Item> itemRef) {
		Item item = itemRef.get();
		if (item != null) {
			// navigateTo does not record the move as a new entry.
			owner.navigateTo(item);
		}
	}
}
