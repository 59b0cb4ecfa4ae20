package com.welneria.framework.gui.view;

/**
 * Callback for walking the items of a view selector that can stop the walk early.
 */
public interface ItemVisitor {
	/**
	 * Visit the given item.
	 * @param item the item to visit
	 * @return {@code true} if visiting of any remaining items should continue, or {@code false} otherwise
	 */
	boolean visit(Item item);
}
