/*
 * Counterpart of SkipNextMethodAction that asks the call trace table to select the previous method
 * trace, set up with a localized name, icon, tooltip, toolbar text and accelerator.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.calltrace.table.CallTraceTable;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class SkipPreviousMethodAction extends ToolbarAction {
   /**
    * Key code 38 is VK_UP and mask 512 is ALT_DOWN_MASK, so Alt+Up triggers it.
    */
   public static final KeyStroke SKIP_PREVIOUS_KEY = KeyStroke.getKeyStroke(38, 512);
   private static final ActionIcon ICON = Dialogs.loadActionIcon("method_up.svg");
   private CallTraceTable table;

   public SkipPreviousMethodAction(CallTraceTable table) {
      this.table = table;
      this.setActionName(CpuMessages.getString("skip.to.previous.method.trace.action"));
      ICON.applyTo(this);
      this.putValue("ShortDescription", CpuMessages.getString("skip.to.previous.method.trace.description"));
      this.putValue("AcceleratorKey", SKIP_PREVIOUS_KEY);
      this.setToolbarText(CpuMessages.getString("skip.to.previous.method.trace.toolbar"));
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // The event is not read; the table itself picks the previous method trace.
      this.table.selectPreviousMethodTrace();
   }
}
