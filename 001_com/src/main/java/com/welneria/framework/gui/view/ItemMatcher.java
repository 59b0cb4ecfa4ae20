package com.welneria.framework.gui.view;

/**
 * Test that a view selector applies to its items when looking for one.
 */
public interface ItemMatcher {
	/**
	 * @param item the item to test
	 * @return {@code true} if the item is the one looked for
	 */
	boolean matches(Item item);
}
