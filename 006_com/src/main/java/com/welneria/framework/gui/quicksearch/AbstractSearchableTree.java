/*
 * Gives a tree table a keyboard quick search over the direct children of its root. The constructor
 * attaches a QuickSearchController's key handler, and the controller calls back into
 * startQuickSearch, onSearchStart, search and onSearchEnd. Each search scans root children by
 * index and stores the hit in matchPath. It then passes the text and path to the
 * TreeSearchColumnRenderer, and selects, expands and scrolls to the row. Searching and ending a
 * search cast the root to DefaultMutableTreeNode, the model to DefaultTreeModel and the cell
 * renderer to TreeSearchColumnRenderer without checks.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.treetable.AbstractTreeTable;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree that also will render a selected node that is the result of
 * the quick search function
 *
 */
public abstract class AbstractSearchableTree extends AbstractTreeTable implements SearchStarter, SearchHost {
    private QuickSearchController searchHandler;
    /**
     * Path of the current hit, or null when there is none, in which case the next search starts at
     * the first root child.
     */
    private TreePath matchPath;
    /**
     * Handed to a TreeSearchColumnRenderer only when one is installed through setCellRenderer;
     * changing it afterwards does not reach a renderer already in place.
     */
    private boolean active;

    public AbstractSearchableTree(TreeModel treeModel) {
        this(treeModel, true);
    }

    protected AbstractSearchableTree(TreeModel treeModel, boolean rootVisible) {
        super(treeModel, rootVisible);
        searchHandler = new QuickSearchController(this);
        this.addKeyListener(searchHandler.getKeyHandler());
        this.setCellRenderer(new HighlightTreeCellRenderer());
    }

    public QuickSearchController getSearchHandler() {
        return searchHandler;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean val) {
        active = val;
    }

    //
    // Quick Search
    //

    @Override
    public void startQuickSearch() {
        searchHandler.beginSearch(this);
    }

    @Override
    public void onSearchStart() {
        setSearchActive(true);
    }

    @Override
    public void setCellRenderer(TreeCellRenderer cr) {
        super.setCellRenderer(cr);
        if (cr instanceof TreeSearchColumnRenderer) {
            TreeSearchColumnRenderer trr = (TreeSearchColumnRenderer) cr;
            trr.setActive(active);
        }
    }

    @Override
    public boolean search(String searchText, QuickSearchMode mode) {
        final TreeModel model = getModel();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
        int startRow = 0;
        int count = rootNode.getChildCount();
        int endRow = count;
        // The hit's index within its parent becomes the start; the parent is the root, because
        // only root children are matched. Example with five children and a hit at index 2: NEXT
        // scans 3 and 4, PREVIOUS scans 1 then 0, and NORMAL scans 2 to 4 first.
        if (matchPath != null) {
            final TreeNode mtn = (TreeNode) matchPath.getLastPathComponent();
            startRow = mtn.getParent().getIndex(mtn);
            if (mode == QuickSearchMode.QUICKSEARCH_NEXT && startRow < count - 1) {
                ++startRow;
            } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS && startRow > 0) {
                --startRow;
                endRow = 0;
            }
        }

        // NORMAL wraps round by scanning from 0 up to, but not including, the start row. NEXT and
        // PREVIOUS report success even with no new hit, so the current match stays selected.
        return searchRange(searchText, startRow, endRow)
                || (mode == QuickSearchMode.QUICKSEARCH_NORMAL && startRow > 0 && searchRange(searchText, 0, startRow))
                || (mode != QuickSearchMode.QUICKSEARCH_NORMAL);
    }

    private boolean searchRange(String searchText, int startRow, int endRow) {
        final TreeModel model = getModel();
        final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
        // Without this, a call with start and end both 0 would count downwards and ask an empty
        // root for child 0.
        if (rootNode.getChildCount() == 0) {
            return false;
        }

        // Kept so that the previously highlighted node can be repainted without its highlight once
        // a new hit is found.
        final TreePath oldPath = matchPath;
        // A forward range excludes endRow, while a backward range includes it, as the loop
        // condition shows.
        final int increment = endRow > startRow ? 1 : -1;
        final TreeCellRenderer r = getCellRenderer();

        for (int row = startRow; (increment > 0 ? row < endRow : row >= endRow); row += increment) {
            final DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) rootNode.getChildAt(row);
            final String nodeStr = SearchMatcher.getNodeText(childNode, r, this);
            // Case is ignored here, whatever the table or controller settings.
            if (SearchMatcher.matches(nodeStr, searchText, false)) {
                matchPath = new TreePath(childNode.getPath());
                ((TreeSearchColumnRenderer) getCellRenderer()).setSearch(searchText, matchPath);
                if (oldPath != null) {
                    TreeNode oldNode = (TreeNode) oldPath.getLastPathComponent();
                    ((DefaultTreeModel) model).nodeChanged(oldNode);
                }
                showMatch();
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the renderer the controller's current search text rather than the text passed to
     * searchRange. It then expands the path's ancestors, selects it, scrolls to it and fires
     * nodeChanged so the new row repaints with its highlight.
     */
    private void showMatch() {
        ((TreeSearchColumnRenderer) getCellRenderer()).setSearch(searchHandler.getSearchText(), matchPath);
        makeVisible(matchPath);
        setSelectionPath(matchPath);
        scrollPathToVisible(matchPath);
        ((DefaultTreeModel) getModel()).nodeChanged((TreeNode) matchPath.getLastPathComponent());
    }

    @Override
    public void onSearchEnd() {
        ((TreeSearchColumnRenderer) getCellRenderer()).clearSearch();
        // The old match row is repainted after the renderer is cleared, so it loses its highlight;
        // resetting matchPath makes the next search start again from index 0.
        if (matchPath != null) {
            ((DefaultTreeModel) getModel()).nodeChanged((TreeNode) matchPath.getLastPathComponent());
        }
        matchPath = null;
        setSearchActive(false);
    }
}
