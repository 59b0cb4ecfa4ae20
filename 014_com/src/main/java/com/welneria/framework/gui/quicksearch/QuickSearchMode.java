package com.welneria.framework.gui.quicksearch;

/**
 * An enumeration of the various search modes we can be in.
 */
public enum QuickSearchMode {
    /**
     * Regular quicksearch mode.
     */
    QUICKSEARCH_NORMAL,
    /**
     * Search the "next" item only.
     */
    QUICKSEARCH_NEXT,
    /**
     * Search the "previous" item only.
     */
    QUICKSEARCH_PREVIOUS
}
