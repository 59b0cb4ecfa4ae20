package com.app.ui.cells;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A {@link DefaultTableCellRenderer} implementation that highlights results
 * from a quick search conducted on the table. It can be used as the default
 * renderer, as it will be modified only if the query is not {@code null}.
 */
public class QuickSearchTableRenderer extends DefaultTableCellRenderer {
    private String query;
    /**
     * Reused on every render call, so it is valid only for the cell most recently rendered.
     */
    private StringMatcher.MatchPosition matchPosition  = new StringMatcher.MatchPosition();
    private boolean highlightAll;

    public boolean isHighlightAll() {
        return highlightAll;
    }

    public void setHighlightAll(boolean highlightAll) {
        this.highlightAll = highlightAll;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        // Every cell is tested against the query, not only the matched row.
        if (query != null) {
            String text = getText();
            // The highlightAll flag is used as the ignoreCase argument.
            StringMatcher.matchPosition(text, query, matchPosition, highlightAll);
        }
        return this;
    }

    public void paint(Graphics g) {
        super.paint(g);
        if (this.query != null && matchPosition.isFound()) {
            HighlightLabel.paintHighlight(g, this, matchPosition);
        }
    }
}
