package com.zendeno.frontend.hiddenelements;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.cpu.view.hiddenelements.rows.ThreadIcons;

import java.util.List;

/**
 * Holds the rows, the selected row and the trace index of a call tree.
 */
public class CallTreeSelection
{
  private List<ThreadIcons> rows;
  private Row row;
  private int index;

  /**
   * The index is the trace index that applyState() restores into the table.
   */
  public CallTreeSelection(List<ThreadIcons> rows, Row row, int index)
  {
    this.index = index;
    this.rows = rows;
    this.row = row;
  }

  public List<ThreadIcons> getRows()
  {
    return rows;
  }

  public Row getRow()
  {
    return row;
  }

  public int getIndex()
  {
    return index;
  }
}
