/*
 * Toolbar action with a localized name, icon and tooltip that collapses every node of the given
 * call trace table when triggered; the event itself is not read.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.calltrace.table.CallTraceTable;

import java.awt.event.ActionEvent;

public class CollapseAllAction extends ToolbarAction {
   private CallTraceTable table;

   public CollapseAllAction(CallTraceTable table) {
      this.table = table;
      this.setActionName(FrontendMessages.getString("collapse.all.action"));
      this.putValue("SmallIcon", Dialogs.collapseAllIcon);
      // "ShortDescription" is the Swing Action.SHORT_DESCRIPTION key, which buttons show as their
      // tooltip.
      this.putValue("ShortDescription", CpuMessages.getString("collapse.all.nodes.description"));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.table.collapseAll();
   }
}
