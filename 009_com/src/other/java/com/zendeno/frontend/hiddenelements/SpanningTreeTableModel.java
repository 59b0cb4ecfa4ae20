/*
 * Three-column tree table model that merges the name and value cells of method entry rows into one
 * span and leaves every other cell unspanned.
 */
package com.zendeno.frontend.hiddenelements;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.views.cpu.calltracer.tracerows.MethodEntryRow;

public class SpanningTreeTableModel extends TreeTableModel<Row> implements SpanModel {

   public static final int NAME_COLUMN = 0;
   public static final int VALUE_COLUMN = 1;
   public static final int DETAIL_COLUMN = 2;

   /**
    * One shared span of one row by two columns, starting at column 0; its row is overwritten on
    * each query, so a returned span is valid only until the next call.
    */
   private CellSpan cellSpan = new CellSpan(0, 0, 1, 2);

   @Override
   public int getColumnCount() {
      return 3;
   }

   // Method entry rows span the name and value columns
   @Override
   public CellSpan getCellSpanAt(int row, int column) {
      if ((column == NAME_COLUMN || column == VALUE_COLUMN) && getRowAt(row) instanceof MethodEntryRow) {
         cellSpan.setRow(row);
         return cellSpan;
      }
      return null;
   }

   @Override
   public boolean isCellSpanOn() {
      return true;
   }
}
