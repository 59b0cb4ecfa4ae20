/*
 * Renders table cells like DefaultTableCellRenderer and also highlights the query in the one Row
 * given to setMatch. getTableCellRendererComponent computes the match into the shared matching
 * flag and matchPosition, and paint then reads them. Paint therefore depends on the configure call
 * just made for the same cell. clearMatch turns highlighting off for every row.
 */
package com.app.ui.cells;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * A {@link DefaultTableCellRenderer} that highlights the quick search match in
 * the matched row of a {@code QuickSearchTreeTable}.
 */
public class QuickSearchRowRenderer extends DefaultTableCellRenderer {
    private String query;
    private Row matchRow;
    private StringMatcher.MatchPosition matchPosition = new StringMatcher.MatchPosition();
    private boolean highlightAll;
    private boolean matching;

    public QuickSearchRowRenderer() {
    }

    public boolean isHighlightAll() {
        return highlightAll;
    }

    public void setHighlightAll(boolean highlightAll) {
        this.highlightAll = highlightAll;
    }

    public String getQuery() {
        return query;
    }

    public void setMatch(String query, Row matchRow) {
        this.query = query;
        this.matchRow = matchRow;
    }

    public void clearMatch() {
        query = null;
        matchRow = null;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Row r;
        // The row is matched by comparing Row objects with equals, not view indexes. The cast
        // requires the table to be a TreeTable, and it is only reached when a query is set and the
        // table is non-null.
        matching = query != null && table != null && (r = ((TreeTable) table).getRowAt(row)) != null && r.equals(matchRow);
        if (matching) {
            String text = getText();
            // highlightAll is passed as the matcher's ignoreCase argument, so it makes the match
            // case-insensitive.
            StringMatcher.matchPosition(text, query, matchPosition, highlightAll);
        }

        return this;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // isFound is false when the query is absent, because findAt then sets both start and end
        // to -1.
        if (matching && matchPosition.isFound()) {
            HighlightLabel.paintHighlight(g, this, matchPosition);
        }
    }
}
