/*
 * Expands each selected call trace row by calling expandRow with true on it.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.Icons;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.calltrace.table.CallTraceTable;

public class ExpandAction extends TableRowAction {
   public ExpandAction(CallTraceTable table) {
      super(table);
      this.setActionName(CpuMessages.getString("expand.action"));
      this.putValue("SmallIcon", Icons.expandIcon);
      this.putValue("ShortDescription", CpuMessages.getString("expand.nodes.description"));
   }

   @Override
   protected void handleRow(Row row) {
      // The index is fetched at handling time, since expanding an earlier row inserts rows below
      // it.
      this.getTable().expandRow(this.getTable().getRowIndex(row), true);
   }
}
