package com.welneria.framework.gui.search;

import javax.swing.tree.TreePath;

/**
 * A cell renderer that shows the match of a quick search and tells the texts a search looks at.
 */
public interface Searchable {
    void clearHighlight();

    /**
     * Highlights the pattern's match in the cell of the given path.
     */
    void highlight(SearchPattern pattern, TreePath selectionPath);

    String[] getSearchTexts();
}
