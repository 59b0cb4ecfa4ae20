package com.welneria.framework.gui.quicksearch;

import javax.swing.tree.TreePath;

/**
 * Describes a renderer that can highlight a search match.
 */
public interface Highlighter {
    void clearSearch();

    /**
     * Stores the text and the path of the matched node that is rendered with a highlight.
     */
    void setSearch(String searchText, TreePath matchPath);

    void setHighlightEnabled(boolean highlightEnabled);
}
