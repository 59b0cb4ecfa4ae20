/*
 * Renders TreeTable cells and highlights quick-search matches in them. setSearch stores the
 * context and the matched row. For each cell, getTableCellRendererComponent sets matched when the
 * rendered row equals that row, setText then runs TextMatcher.highlight into highlightState, and
 * paint draws the highlight over the label. clearSearch drops the context and row, so no cell
 * matches afterward.
 */
package com.welneria.framework.gui.quicksearch;

import com.welneria.framework.gui.render.PaddedTableCellRenderer;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

/**
 * Renders cells while performing the quick search algorithm.
 *
 */
public class SearchCellRenderer2 extends PaddedTableCellRenderer {

    private SearchContext context;
    private Row row;
    /**
     * Reused for every cell: setText fills it through TextMatcher.highlight and paint reads it
     * back.
     */
    private TextMatcher.HighlightState highlightState = new TextMatcher.HighlightState();
    private boolean matched;
    /**
     * Flag which indicates that the cell text should be interpreted as styled-text markup.
     */
    private boolean highlighting;


    public boolean isHighlighting() {
        return highlighting;
    }

    public void setHighlighting(boolean highlighting) {
        this.highlighting = highlighting;
    }

    public SearchContext getContext() {
        return context;
    }

    /**
     * Sets the search context for this search.
     * @param context a {@link SearchContext} instance.
     */
    public void setSearch(SearchContext context, Row row) {
        this.context = context;
        this.row = row;
    }

    /**
     * Clears the search context.
     */
    public void clearSearch() {
        this.context = null;
        this.row = null;
    }

    @Override
    protected void customizeStyledLabel(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

        if (!highlighting || value == null) {
            super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
        }
        else {
            // The renderer instance is reused, so style ranges from the previous cell must be
            // cleared before the new markup is applied.
            clearStyleRanges();

            StyledLabelBuilder.setStyledText(this, value.toString());
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {

        //Test for direct equality
        matched = false;
        // Outside a TreeTable, or with no context, matched stays false and nothing is highlighted.
        if (table instanceof TreeTable && context != null) {
            Row testRow = ((TreeTable) table).getRowAt(row);
            if (testRow != null) {
                matched = testRow.equals(this.row);
            }
        }
        // matched is computed before this call, so any setText made during it uses the current
        // row's state.
        super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        return this;
    }

    @Override
    public void setText(String text) {
        super.setText(text);

        // Unmatched cells leave highlightState untouched; paint checks matched as well, so an old
        // state is not drawn.
        if (matched) {
            TextMatcher.highlight(getText(), context, highlightState);
        }
    }

    protected boolean isMatched() {
        return matched;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (matched && highlightState.isMatched()) {
            HighlightLabel.paintHighlight(g, this, highlightState);
        }
    }
}
