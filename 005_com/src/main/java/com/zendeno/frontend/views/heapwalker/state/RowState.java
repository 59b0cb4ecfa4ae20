/*
 * Adds a row index to the column-based selection state.
 */
package com.zendeno.frontend.views.heapwalker.state;

public class RowState extends ColumnState {
  private int row;

  public int getRow() {
    return row;
  }

  public void setRow(int row) {
    this.row = row;
  }
}
