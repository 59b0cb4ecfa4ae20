/*
 * Base for actions that act on each selected row of a call trace table: actionPerformed turns the
 * selected view indices into Row objects and hands each one to the subclass's handleRow.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.calltrace.table.CallTraceTable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class TableRowAction extends ToolbarAction {
   private CallTraceTable table;

   public TableRowAction(CallTraceTable table) {
      this.table = table;
   }

   /**
    * Called once per selected row, in the order getSelectedRows returned them; an empty selection
    * means no calls.
    */
   protected abstract void handleRow(Row row);

   protected CallTraceTable getTable() {
      return this.table;
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // collect the rows first, handling a row may change the row indices
      int[] selectedRows = this.table.getSelectedRows();
      List rows = new ArrayList<>(selectedRows.length);
      for (int selectedRow : selectedRows) {
         rows.add(this.table.getRowAt(selectedRow));
      }

      for (Row row : (List<Row>)rows) {
         this.handleRow(row);
      }
   }
}
