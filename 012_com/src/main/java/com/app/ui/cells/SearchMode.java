/*
 * Sets where find starts: at the current match, after it, or before it.
 */
package com.app.ui.cells;

public enum SearchMode
{
    QUICKSEARCH_NORMAL,
    QUICKSEARCH_NEXT,
    QUICKSEARCH_PREVIOUS
}
