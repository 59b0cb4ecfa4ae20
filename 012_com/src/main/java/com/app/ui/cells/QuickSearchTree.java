package com.app.ui.cells;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A tree component that supports QuickSearch via a {@link HighlightTreeCellRenderer}
 * and a {@link SearchController}. Its key bindings are suspended while a search
 * is active.
 */
public class QuickSearchTree extends SuspendableHoverTree implements SearchHost, SearchStoppable {

    private SearchController controller;
    private TreePath matchPath;
    private boolean highlightAll;

    public QuickSearchTree(TreeModel treeModel) {
        super(treeModel);
        controller = new SearchController(this);
        addKeyListener(controller.getKeyListener());
        setCellRenderer(new HighlightTreeCellRenderer());
    }

    public SearchController getController() {
        return controller;
    }

    public boolean isHighlightAll() {
        return highlightAll;
    }

    public void setHighlightAll(boolean newValue) {
        this.highlightAll = newValue;
    }

    @Override
    public void endSearch() {
        // Reattaches the controller to this tree, restarting the search state and the popup.
        controller.attach(this);
    }

    @Override
    public void activate() {
        // Suspends the tree's own key bindings while searching, so typed keys only edit the query.
        setSuspended(true);
    }

    @Override
    public void setCellRenderer(TreeCellRenderer cellRenderer) {
        super.setCellRenderer(cellRenderer);
        // The highlight setting is copied only when a renderer is installed; a later
        // setHighlightAll call does not update it.
        if (cellRenderer instanceof HighlightTreeCellRenderer) {
            ((HighlightTreeCellRenderer) cellRenderer).setHighlightEnabled(highlightAll);
        }
    }

    /**
     * Find and highlight the first node whose label matches the query.
     *
     * @param query The current search query.
     * @param direction The direction in which to search.
     *
     * @return {@code true} if we found the query in the tree, and always when
     *         moving to the next or previous match.
     */
    @Override
    public boolean find(String query, SearchMode direction) {

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        DefaultMutableTreeNode startNode;
        TreePath selected = getSelectionPath();
        // The first search starts from the current selection if nothing has matched yet.
        if (matchPath == null && selected != null) {
            this.matchPath = selected;
        }
        if (matchPath == null) {
            startNode = root;
        } else {
            startNode = (DefaultMutableTreeNode) matchPath.getLastPathComponent();
        }

        if (direction == SearchMode.QUICKSEARCH_NEXT) {
            // Stepping one node first keeps NEXT and PREVIOUS from finding the current match
            // again.
            startNode = startNode.getNextNode();
        } else if (direction == SearchMode.QUICKSEARCH_PREVIOUS) {
            startNode = startNode.getPreviousNode();
        }

        // A NORMAL search that fails from the current position retries from the root, which wraps
        // the search around. NEXT and PREVIOUS always report success, so the popup does not show a
        // miss when stepping.
        return searchFrom(startNode, query, direction)
                || (direction == SearchMode.QUICKSEARCH_NORMAL && matchPath != null && searchFrom(root, query, direction))
                || direction != SearchMode.QUICKSEARCH_NORMAL;
    }

    @Override
    public void deactivate() {
        // Assumes the renderer is still a HighlightTreeCellRenderer, otherwise the cast fails.
        HighlightTreeCellRenderer hr = (HighlightTreeCellRenderer) getCellRenderer();
        hr.clearSearch();
        if (matchPath != null) {
            DefaultTreeModel dtm = (DefaultTreeModel) getModel();
            // Repaints the last match so its highlight disappears.
            dtm.nodeChanged((TreeNode) matchPath.getLastPathComponent());
        }
        // Cleared so that the next session starts again from the selection.
        matchPath = null;
        setSuspended(false);
    }

    /**
     * Override to return the proper text given the format of your tree.
     *
     * @param from The node to check for text.
     *
     * @return The text of the node.
     */
    protected String getNodeText(DefaultMutableTreeNode from) {
        return from.toString();
    }

    /**
     * Override to suppress matches of query after specified characters.
     *
     * @return Characters whose first occurrence ends the searchable part of the text, or {@code null}.
     */
    protected char[] getIgnoredChars() {
        return null;
    }

    private boolean searchFrom(DefaultMutableTreeNode from, String query, SearchMode dir) {
        TreePath found = null;
        // Kept so that the old match row can be repainted without its highlight once the match
        // moves.
        TreePath prevMatch = matchPath;
        while (from != null) {
            String text = getNodeText(from);
            if (text != null) {
                char[] ignored = getIgnoredChars();
                // Case sensitivity follows highlightAll, which is passed as ignoreCase.
                if (StringMatcher.matchesBeforeDelimiter(text, ignored, query, highlightAll)) {
                    found = new TreePath(from.getPath());
                    TreePath pathToActivate = found;
                    matchPath = pathToActivate;
                    // matchPath must already hold the new match, because selectMatch reads it.
                    selectMatch(prevMatch);
                    return true;
                }
            }
            // Nodes are walked in preorder, forward or backward; the walk ends at null without
            // wrapping.
            if (dir == SearchMode.QUICKSEARCH_PREVIOUS) {
                from = from.getPreviousNode();
            } else {
                from = from.getNextNode();
            }
        }

        return false;
    }

    private void selectMatch(TreePath prevMatch) {
        ((HighlightTreeCellRenderer) getCellRenderer()).setSearch(controller.getSearchText(), matchPath);

        if (prevMatch != null) {
            DefaultTreeModel dtm = (DefaultTreeModel) getModel();
            dtm.nodeChanged((TreeNode) prevMatch.getLastPathComponent());
        }

        // The match's ancestors are expanded before it is selected and scrolled into view.
        makeVisible(matchPath);
        setSelectionPath(matchPath);
        scrollPathToVisible(matchPath);
    }
}
