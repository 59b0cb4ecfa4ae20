package com.welneria.framework.gui.quicksearch;

/**
 * Implemented by components that support the Quick Search functionality.
 *
 */
public interface QuickSearchListener {

    /**
     * Initiates the search process.
     */
    public void startSearch();
}
