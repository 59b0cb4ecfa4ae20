package com.welneria.framework.gui.view;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.undo.UndoHistory;

/**
 * Back and forward history of view selection, recorded as undoable navigation entries.
 */
public class ViewNavigationHistory extends UndoHistory<NavigationEntry> {
	private ViewSelector selector;
	private boolean suppressed;

	public ViewNavigationHistory(ViewSelector selector) {
		this.selector = selector;
	}

	@Override
	protected Class<NavigationEntry> editClass() {
		return NavigationEntry.class;
	}

	@Override
	public String undoDescription() {
		return Messages.getString("view.backward.description");
	}

	@Override
	public String redoDescription() {
		return Messages.getString("view.forward.description");
	}

	/** Navigates to the given item but does not record the navigation. */
	public void navigateTo(Item item) {
		// The flag makes recordNavigation ignore the selection change this call triggers; finally
		// resets it even if selection throws.
		suppressed = true;
		try {
			selector.selectItem(item);
		} finally {
			suppressed = false;
		}
	}

	/** Records a navigation from one item to another. */
	public void recordNavigation(Item oldItem, Item newItem) {
		// don't record navigation triggered by navigateTo
		if (suppressed) {
			return;
		}
		// A navigation is recorded only between two different, non-null items, and only when
		// leaving a leaf node.
		if (newItem != null && oldItem != null && newItem != oldItem && isRecordable(oldItem)) {
			addEdit(new NavigationEntry(this, oldItem, newItem));
		}
	}

	private boolean isRecordable(Item item) {
		// only record navigation away from leaf nodes
		ItemNode node = selector.findNode(item);
		if (node != null) {
			// Items not found in the selector are not recorded.
			return node.isLeaf();
		}
		return false;
	}
}
