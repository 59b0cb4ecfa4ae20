package com.welneria.framework.gui.quicksearch;

import com.jidesoft.grid.Row;
import com.jidesoft.grid.StyledTableCellRenderer;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JTable;

/**
 * Table renderer that highlights the matched part of the text, only in the row passed to
 * setSearch.
 */
public class SearchCellRenderer extends StyledTableCellRenderer {
  public boolean isHighlighting() {
    return highlighting;
  }

  public void setHighlighting(boolean highlighting) {
    this.highlighting = highlighting;
  }

  public boolean isCaseSensitive() {
    return this.caseSensitive;
  }

  public void setCaseSensitive(boolean caseSensitive) {
    this.caseSensitive = caseSensitive;
  }

  /**
   * The text to be matched when searching
   */
  private String searchText;

  /**
   * The row that identifies the current row in which the search label is present
   */
  private Row searchRow;

  /**
   * The range of the actual text that is to be highlighted
   */
  private MatchRange highlight = new MatchRange();

  /**
   * Sensitivity
   */
  private boolean caseSensitive;

  /**
   * Indicates whether this has been painted highlighted as a match
   */
  private boolean rowMatches;

  private boolean highlighting;

  public SearchCellRenderer() {
  }

  public String getSearchText() {
    return searchText;
  }

  public void setSearch(String searchText, Row searchRow) {
    this.searchText = searchText;
    this.searchRow = searchRow;
  }

  public void clearSearch() {
    searchText = null;
    searchRow = null;
  }

  @Override
  protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // In highlighting mode the value is parsed as styled text markup, and any earlier style ranges
    // are dropped first.
    if (highlighting && value != null) {
      clearStyleRanges();
      StyledLabelBuilder.setStyledText(this, value.toString());
    } else {
      super.customizeStyledLabel(table, value, isSelected, hasFocus, row, column);
    }
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    // This is a bit of a hack. If the TreeTableModel needs to be refreshed/repainted we can't really use any other semantics to determine which
    // row we want to point to because the row indexes may have changed due to expanding and collapsing of rows.
    super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    Row row1;
    // The match row is found by row identity and not by index, because expanding and collapsing
    // rows shifts the indexes. The range is only recomputed for that row.
    rowMatches = table instanceof TreeTable && searchText != null && ((row1 = ((TreeTable) table).getRowAt(row)) != null && row1.equals(searchRow));
    if (rowMatches) {
      SearchMatcher.findRange(this.getText(), searchText, highlight, caseSensitive);
    }
    return this;
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);

    /*
     * If the search row is identified then highlight the matched text.
     */
    if (rowMatches && highlight.isValid()) {
      HighlightLabel.paintHighlight(g, this, highlight);
    }
  }
}
