/*
 * Toolbar action that asks the call trace table to select the next method trace, with a localized
 * name, icon, tooltip, toolbar text and accelerator.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.calltrace.table.CallTraceTable;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class SkipNextMethodAction extends ToolbarAction {
   /**
    * Key code 40 is VK_DOWN and mask 512 is ALT_DOWN_MASK, so Alt+Down triggers it;
    * SkipPreviousMethodAction uses Alt+Up.
    */
   public static final KeyStroke SKIP_NEXT_KEY = KeyStroke.getKeyStroke(40, 512);
   /**
    * Loaded once for the class and applied to each instance in the constructor.
    */
   private static final ActionIcon ICON = Dialogs.loadActionIcon("method_down.svg");
   private CallTraceTable table;

   public SkipNextMethodAction(CallTraceTable table) {
      this.table = table;
      this.setActionName(CpuMessages.getString("skip.to.next.method.trace.action"));
      ICON.applyTo(this);
      this.putValue("ShortDescription", CpuMessages.getString("skip.to.next.method.trace.description"));
      this.putValue("AcceleratorKey", SKIP_NEXT_KEY);
      this.setToolbarText(CpuMessages.getString("skip.to.next.method.trace.toolbar"));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.table.selectNextMethodTrace();
   }
}
