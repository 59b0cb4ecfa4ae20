/*
 * Collapses each selected call trace row by calling expandRow with false on it.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.Icons;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.calltrace.table.CallTraceTable;

public class CollapseAction extends TableRowAction {
   public CollapseAction(CallTraceTable table) {
      super(table);
      this.setActionName(CpuMessages.getString("collapse.action"));
      this.putValue("SmallIcon", Icons.collapseIcon);
      this.putValue("ShortDescription", CpuMessages.getString("collapse.description"));
   }

   @Override
   protected void handleRow(Row row) {
      // The index is looked up per row because collapsing an earlier row can shift the later ones.
      this.getTable().expandRow(this.getTable().getRowIndex(row), false);
   }
}
