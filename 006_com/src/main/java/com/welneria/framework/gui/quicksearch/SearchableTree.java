/*
 * Quick search for a plain tree that walks every node in preorder rather than only the top-level
 * rows. Searching starts at the current match, or at the selection when there is no match, or else
 * at the root. The hit is stored in matchPath, handed to the Highlighter renderer, and then
 * selected, expanded and scrolled into view. Repaints are limited to the bounds of the old match
 * row.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.Rectangle;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree that also will render a selected node that is the result of the
 * quick search function.
 *
 */
public class SearchableTree extends QuickSearchTree implements SearchStarter, SearchHost {
    private QuickSearchController searchHandler;
    private TreePath matchPath;
    /**
     * Copied into the renderer as highlightEnabled only when a HighlightTreeCellRenderer is
     * installed, and passed to every match test in searchFrom.
     */
    private boolean active;

    public SearchableTree(TreeModel treeModel) {
        super(treeModel);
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
        if (cr instanceof HighlightTreeCellRenderer) {
            Highlighter h = (Highlighter) cr;
            h.setHighlightEnabled(active);
        }
    }

    @Override
    public boolean search(String searchText, QuickSearchMode mode) {
        final TreeModel model = getModel();
        final DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) model.getRoot();
        final TreePath selectedPath = getSelectionPath();

        // The user's selection seeds the starting point only while no hit is stored; until
        // onSearchEnd resets matchPath, later searches start from the last hit.
        if (matchPath == null && selectedPath != null) {
            matchPath = selectedPath;
        }

        // Without a previous match or a selection, start at the root node.
        DefaultMutableTreeNode startNode = matchPath == null ? rootNode : (DefaultMutableTreeNode) matchPath.getLastPathComponent();

        // NORMAL tests the current node itself, so typing more characters keeps the hit while it
        // still matches; NEXT and PREVIOUS step one node first. Stepping past either end of the
        // tree gives null, which makes searchFrom return false at once.
        if (mode == QuickSearchMode.QUICKSEARCH_NEXT) {
            startNode = startNode.getNextNode();
        } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
            startNode = startNode.getPreviousNode();
        }

        // NORMAL retries from the root whenever a starting node exists, so the whole tree is
        // covered. NEXT and PREVIOUS always report success, so the current hit stays.
        return searchFrom(startNode, searchText, mode) ||
                (mode == QuickSearchMode.QUICKSEARCH_NORMAL && matchPath != null && searchFrom(rootNode, searchText, mode)) ||
                (mode != QuickSearchMode.QUICKSEARCH_NORMAL);
    }

    @Override
    public void onSearchEnd() {
        ((Highlighter) getCellRenderer()).clearSearch();
        if (matchPath != null) {
            repaintRow(matchPath);
        }
        matchPath = null;
        setSearchActive(false);
    }

    protected String nodeText(DefaultMutableTreeNode node) {
        return node.toString();
    }

    /**
     * Delimiter characters for matchesBeforeDelimiters; subclasses may override this, and by
     * default null is passed.
     */
    protected char[] searchChars() {
        return null;
    }

    private boolean searchFrom(DefaultMutableTreeNode startNode, String searchText, QuickSearchMode mode) {
        final TreePath oldPath = matchPath;

        for (DefaultMutableTreeNode node = startNode; node != null;) {
            String s = nodeText(node);
            if (s != null && SearchMatcher.matchesBeforeDelimiters(s, searchChars(), searchText, active)) {
                matchPath = new TreePath(node.getPath());
                // matchPath changes before selectPath runs, and its result ends the scan: a hit
                // that gets no row stops the search with false.
                return selectPath(oldPath);
            } else if (mode == QuickSearchMode.QUICKSEARCH_PREVIOUS) {
                node = node.getPreviousNode();
            } else {
                node = node.getNextNode();
            }
        }

        return false;
    }

    private boolean selectPath(TreePath oldPath) {
        ((Highlighter) getCellRenderer()).setSearch(searchHandler.getSearchText(), matchPath);
        if (oldPath != null) {
            repaintRow(oldPath);
        }
        makeVisible(matchPath);
        // After makeVisible the path can still have no row; the renderer then already holds the
        // new path, but nothing is selected.
        if (getRowForPath(matchPath) == -1) {
            return false;
        }
        setSelectionPath(matchPath);
        scrollPathToVisible(matchPath);
        return true;
    }

    private void repaintRow(TreePath oldPath) {
        int row = getRowForPath(oldPath);
        if (row > -1) {
            Rectangle r = getRowBounds(row);
            repaint(r);
        }
    }
}
