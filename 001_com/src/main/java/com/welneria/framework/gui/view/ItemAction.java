package com.welneria.framework.gui.view;

/**
 * Action run for each item of a view selector.
 */
public interface ItemAction {
	/**
	 * Visit the given item.
	 * @param item the item to act on
	 */
	void visit(Item item);
}
