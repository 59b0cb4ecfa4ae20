package com.welneria.framework.gui.quicksearch;

/**
 * One column to be searched. Associates the cell renderer with the relevant model column that has text data in it.
 */

public class SearchColumn {
  /**
   * The column index is a model index, passed to Row.getValueAt.
   */
  SearchCellRenderer renderer;
  int column;

  public SearchColumn(SearchCellRenderer renderer, int column) {
    super();
    this.renderer = renderer;
    this.column = column;
  }

  public SearchCellRenderer getRenderer() {
    return renderer;
  }

  public int getColumn() {
    return column;
  }
}
