package com.app.ui.cells;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Highlights the text included in a search query on a {@link JList} element. The
 * list should be filled using this class as its item renderer. It is also the list's
 * responsibility to call {@link #setMatch(String, int)} and {@link #clearQuery()}
 * when appropriate.
 */
public class QuickSearchListRenderer extends DefaultListCellRenderer {
    private String query;
    private int matchRow;
    /**
     * Reused on every render call and filled in place by StringMatcher.
     */
    private StringMatcher.MatchPosition matchPosition = new StringMatcher.MatchPosition();
    private boolean matching;
    private boolean highlightAll;

    public void setMatch(String query, int matchRow) {
        this.query = query;
        this.matchRow = matchRow;
    }

    public boolean isHighlightAll() {
        return highlightAll;
    }

    public void setHighlightAll(boolean highlightAll) {
        this.highlightAll = highlightAll;
    }

    public void clearQuery() {
        query = null;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Only the row set by setMatch is examined; matchRow is 0 until setMatch is called.
        matching = this.query != null && list != null && index == matchRow;
        if (matching) {
            String text = getText();
            // Subclasses may skip a prefix, for example returning 4 starts matching at the fifth
            // character.
            int startIndex = getMatchIndex(index, text);
            // The highlightAll flag is passed as the ignoreCase argument of the match.
            StringMatcher.findAt(text, this.query, matchPosition, startIndex, highlightAll);
        }
        // The last match position is kept for paint(), which this same component runs right after
        // rendering.
        return this;
    }

    /**
     * Override this to allow the built-in matching to skip part of the item's
     * text.
     *
     * @param index The index of the item.
     * @param text The current text of the item.
     * @return The index from which to begin matching.
     */
    protected int getMatchIndex(int index, String text) {
        return 0;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // The highlight is drawn over the painted label text and only when the last render found a
        // match.
        if (matching && matchPosition.isFound()) {
            HighlightLabel.paintHighlight(g, this, matchPosition);
        }
    }
}
