/*
 * Search directions: refine from the current match, step forward, or step back.
 */
package com.welneria.framework.gui.quicksearch;

public enum QuickSearchMode {
	QUICKSEARCH_NORMAL,
	QUICKSEARCH_NEXT,
	QUICKSEARCH_PREVIOUS;
}
