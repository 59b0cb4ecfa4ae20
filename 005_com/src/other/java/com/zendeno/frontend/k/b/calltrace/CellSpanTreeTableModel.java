/*
 * Tree table model with three columns in which each TraceMethodRow spans columns 0 and 1. Every
 * other cell stands alone because getCellSpanAt returns null for it.
 */
package com.zendeno.frontend.k.b.calltrace;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.cpu.view.calltrace.rows.TraceMethodRow;

public class CellSpanTreeTableModel extends TreeTableModel<Row> implements SpanModel {

  public static final int COLUMN_0 = 0;
  public static final int COLUMN_1 = 1;
  public static final int COLUMN_2 = 2;

  /**
   * Holds a single span object that every call reuses: it starts at column 0 and covers one row
   * and two columns. Only its row is changed per call, so a caller must use a returned span before
   * asking for another.
   */
  private CellSpan cellSpan = new CellSpan(0, 0, 1, 2);

  @Override
  public int getColumnCount() {
    return 3;
  }

  @Override
  public CellSpan getCellSpanAt(int rowIndex, int colIndex) {
    // method rows span the first two columns
    if ((colIndex == 0 || colIndex == 1) && getRowAt(rowIndex) instanceof TraceMethodRow) {
      // The span for row 5 is moved to row 5 and covers cells (5,0) and (5,1).
      cellSpan.setRow(rowIndex);
      return cellSpan;
    }
    return null;
  }

  @Override
  public boolean isCellSpanOn() {
    return true;
  }

}
