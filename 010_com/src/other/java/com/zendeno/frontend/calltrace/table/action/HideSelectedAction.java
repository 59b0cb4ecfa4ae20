/*
 * Hides the selected call trace rows. The base class passes each selected row to handleRow, which
 * marks it hidden in the table's view, and the view then applies the hidden rows once.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.jidesoft.grid.Row;
import com.zendeno.frontend.calltrace.table.CallTraceTable;
import com.zendeno.frontend.calltrace.table.CallTraceView;
import com.zendeno.frontend.calltree.actions.HiddenRowShortcuts;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class HideSelectedAction extends TableRowAction {
   public HideSelectedAction(CallTraceTable table) {
      super(table);
      this.setActionName(FrontendMessages.getString("hide.selected.action"));
      HiddenRowShortcuts.HIDE_SELECTED.applyTo(this);
      this.putValue("ShortDescription", FrontendMessages.getString("hide.selected.description"));
      // Key code 127 is KeyEvent.VK_DELETE with no modifiers, so the Delete key triggers it.
      this.putValue("AcceleratorKey", KeyStroke.getKeyStroke(127, 0));
      this.setToolbarText(FrontendMessages.getString("hide.selected.toolbar"));
   }

   @Override
   protected void handleRow(Row row) {
      this.callTraceView().hideRow(row);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      super.actionPerformed(e);
      // Runs once after every selected row is marked, so the hidden set is applied in one step.
      this.callTraceView().applyHiddenRows();
   }

   private CallTraceView callTraceView() {
      return this.getTable().getView();
   }
}
