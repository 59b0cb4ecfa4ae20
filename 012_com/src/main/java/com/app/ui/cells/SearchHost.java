package com.app.ui.cells;

/**
 * The interface that allows an arbitrary component to use the QuickSearch
 * mechanism.
 */
public interface SearchHost {
    public void activate();
    /**
     * A returned true also counts as a match for the popup. Asynchronous hosts return true and
     * report the result later through SearchController.finish.
     */
    public boolean find(String query, SearchMode direction);
    public void deactivate();
}
