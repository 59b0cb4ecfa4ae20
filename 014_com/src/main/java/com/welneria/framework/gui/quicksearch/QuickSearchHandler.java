/*
 * Single callback that actions and components use to open a quick search.
 */
package com.welneria.framework.gui.quicksearch;

public interface QuickSearchHandler {
	public void startSearch();
}
