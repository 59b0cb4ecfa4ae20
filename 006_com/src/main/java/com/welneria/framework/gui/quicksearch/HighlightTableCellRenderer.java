/*
 * Table cell renderer that lets the styled base class set up the cell, then works out where the
 * search text falls in the cell's text and paints a highlight over that range.
 */
package com.welneria.framework.gui.quicksearch;

import com.jidesoft.grid.StyledTableCellRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

public class HighlightTableCellRenderer extends StyledTableCellRenderer {
    private String searchText;
    private MatchRange highlightState = new MatchRange();
    private boolean active;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object o, boolean selected, boolean focused, int row, int column) {
        super.getTableCellRendererComponent(table, o, selected, focused, row, column);
        if (searchText != null) {
            // The result goes into the one reused MatchRange, so paint draws the range of the most
            // recently configured cell.
            SearchMatcher.findRange(getText(), searchText, highlightState, active);
        }
        return this;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // A null search text suppresses any range left over from an earlier cell.
        if (searchText != null && highlightState.isValid()) {
            HighlightLabel.paintHighlight(g, this, highlightState);
        }
    }
}
