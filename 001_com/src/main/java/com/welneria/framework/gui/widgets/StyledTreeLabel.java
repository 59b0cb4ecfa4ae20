package com.welneria.framework.gui.widgets;

import com.welneria.framework.gui.quicksearch.BaseTreeRenderer;
import com.welneria.framework.gui.quicksearch.MatchRange;
import com.welneria.framework.gui.search.SearchPattern;
import com.jidesoft.swing.StyleRange;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Styled tree cell label that can mark the match of a quick search in the row of the matched path.
 */
public class StyledTreeLabel extends BaseTreeRenderer {
    private static final Color HIGHLIGHT_COLOR = new Color(255, 230, 120);

    private SearchPattern pattern;
    private TreePath highlightPath;

    /**
     * Marks the pattern's match in the row of the given path; with a null path every row is marked.
     */
    public void highlight(SearchPattern pattern, TreePath highlightPath) {
        this.pattern = pattern;
        this.highlightPath = highlightPath;
    }

    public void clearHighlight() {
        pattern = null;
        highlightPath = null;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        Component component = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        if (pattern != null && (highlightPath == null || highlightPath.equals(tree.getPathForRow(row)))) {
            MatchRange range = pattern.findRange(getText());
            if (range.isValid()) {
                addStyleRange(new StyleRange(range.getStart(), range.getEnd() - range.getStart(), Font.BOLD, null, HIGHLIGHT_COLOR, 0));
            }
        }
        return component;
    }
}
