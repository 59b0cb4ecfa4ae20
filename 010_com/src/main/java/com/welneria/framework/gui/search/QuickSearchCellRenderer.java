/*
 * Table cell renderer that draws a search highlight over the part of its one-line text that
 * matches a query. setQuery arms it, and each setText then recomputes the match into the reused
 * highlight object. paint draws that match after the normal label painting.
 * getTableCellRendererComponent wraps the superclass rendering in beforeRender and afterRender
 * hooks and routes the selection and focus flags through overridable filters.
 */
package com.welneria.framework.gui.search;

import com.welneria.framework.gui.tableheader.StyledTableRenderer;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

public class QuickSearchCellRenderer extends StyledTableRenderer {
    private RowSelection query;
    /**
     * Reused for every cell; it only reflects the current text while a query is set.
     */
    private TextSearch.SearchMatch highlight = new TextSearch.SearchMatch();

    public QuickSearchCellRenderer() {
        // Limited to one row; setValue also flattens newlines.
        setMaxRows(1);
    }

    public RowSelection getQuery() {
        return query;
    }

    public void setQuery(RowSelection query) {
        this.query = query;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
        beforeRender(table, value, isSelected, hasFocus, row, column);
        // The result of filterFocused is passed as the isSelected argument and the result of
        // filterSelected as the hasFocus argument.
        Component comp = super.getTableCellRendererComponent(table, value, filterFocused(isSelected),
                filterSelected(hasFocus), row, column);
        afterRender(table, value, isSelected, hasFocus, row, column);
        return comp;
    }

    protected boolean filterFocused(boolean isSelected) {
        return isSelected;
    }

    protected boolean filterSelected(boolean hasFocus) {
        return hasFocus;
    }

    protected void beforeRender(JTable table, Object value,
                                boolean isSelected, boolean hasFocus, int row, int column) {
    }

    protected void afterRender(JTable table, Object value,
                               boolean isSelected, boolean hasFocus, int row, int column) {
    }

    /** Computes the highlight for the new text while a query is set */
    @Override
    public void setText(String text) {
        super.setText(text);
        // With no query the highlight is left untouched, and paint ignores it.
        if (query != null)
            TextSearch.findHighlight(getText(), query, highlight);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (query != null && highlight.isFound())
            HighlightPainter.paintHighlight(g, this, highlight);
    }

    @Override
    protected void setValue(Object value) {
        // Replaces newlines with spaces so a multi-line value shows on one row, for example "a\nb"
        // becomes "a b". Other values pass through unchanged.
        if (value != null && value.toString().contains("\n")) {
            value = value.toString().replace('\n', ' ');
        }
        super.setValue(value);
    }
}
