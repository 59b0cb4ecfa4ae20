/*
 * Selects whether a search starts afresh or steps to the next or previous match.
 */
package com.welneria.framework.gui.quicksearch;

public enum SearchMode
{
	QUICKSEARCH_NORMAL,QUICKSEARCH_NEXT,QUICKSEARCH_PREVIOUS
}
