package com.welneria.framework.gui.view;

/** Strategy for selecting a new item to display after an item is removed from the view selector. */
public enum RemovalSelectionStrategy {
	/** The new item to display is the item that was the parent of the removed item in the tree. */
	PARENT,

	/**
	 * The new item to display is the item that was the previous sibling of the removed item in the tree.
	 */
	PREVIOUS_SIBLING;
}
