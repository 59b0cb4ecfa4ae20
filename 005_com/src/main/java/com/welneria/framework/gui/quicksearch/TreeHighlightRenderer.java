/*
 * Tree renderers that are reset or updated with a search context and selected path, and that
 * report their search terms.
 */
package com.welneria.framework.gui.quicksearch;

import java.util.Objects;

import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public interface TreeHighlightRenderer extends TreeCellRenderer {

    void reset();

    void update(SearchContext context, TreePath selectedPath);
    
    String[] getSearchTerms();

    default boolean isPaintSelection(JTree tree, int row, SearchContext context, TreePath selectedPathNonCapturing) {
        boolean paintSelection = false;

        // Without a context or a selected path, no row paints selection; otherwise only the row
        // whose path equals the selected path does.
        if (context != null && selectedPathNonCapturing != null) {
            //Only the row showing the selected path paints the selection.
            TreePath patn = tree.getPathForRow(row);
            paintSelection = Objects.equals(patn, selectedPathNonCapturing);
        }

        return paintSelection;
    }
}
