package com.welneria.framework.gui.quicksearch;

/**
 * Something that can provide searchable strings for a search target.
 */
public interface SearchTextSource {
    /**
     * Gets the string that should be used for search comparison.
     */
    public String getSearchText();
}
