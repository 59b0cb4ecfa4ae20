/*
 * Selection state extended by a single column index.
 */
package com.zendeno.frontend.views.heapwalker.state;

public class ColumnState extends SelectionState {
  private int column;

  public int getColumn() {
    return column;
  }

  public void setColumn(int column) {
    this.column = column;
  }

}
