/*
 * Tree cell renderer that paints a highlight over the search text in the one row whose path equals
 * the match path given through setSearch. Each call for a row recomputes whether it is that row
 * and, if so, the highlighted range. The paint that follows uses that state.
 */
package com.welneria.framework.gui.quicksearch;

import com.jidesoft.tree.StyledTreeCellRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree cell renderer that highlights the quick search match.
 */
public class HighlightTreeCellRenderer extends StyledTreeCellRenderer implements Highlighter {

    private String searchText;
    private MatchRange highlightState = new MatchRange();
    private TreePath matchPath;
    private boolean matched;
    private boolean highlightEnabled;

    @Override
    public void setSearch(String searchText, TreePath matchPath) {
        this.searchText = searchText;
        this.matchPath = matchPath;
    }

    public boolean getHighlightEnabled() {
        return highlightEnabled;
    }

    @Override
    public void setHighlightEnabled(boolean highlightEnabled) {
        this.highlightEnabled = highlightEnabled;
    }

    @Override
    public void clearSearch() {
        searchText = null;
        matchPath = null;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object o, boolean selected, boolean expanded, boolean leaf, int row, boolean focused) {
        super.getTreeCellRendererComponent(tree, o, selected, expanded, leaf, row, focused);
        // One renderer instance serves every row, so matched is recomputed for each row. The row's
        // path is compared by equals, so when the matched node has no visible row, no row is
        // highlighted.
        matched = searchText != null && tree != null && tree.getPathForRow(row) != null && tree.getPathForRow(row).equals(matchPath);

        if (matched) {
            String nodeStr = getText();
            int startPos = getMatchOffset((TreeNode) matchPath.getLastPathComponent(), nodeStr);
            SearchMatcher.findRange(nodeStr, searchText, highlightState, startPos, highlightEnabled);
        }
        return this;
    }

    /**
     * Hook for subclasses that want the highlight search to begin further into the text; the
     * offset goes straight to findRange.
     */
    protected int getMatchOffset(TreeNode node, String text) {
        // Start offset for the match in the text; none by default.
        return 0;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (matched && highlightState.isValid()) {
            HighlightLabel.paintHighlight(g, this, highlightState);
        }
    }
}
