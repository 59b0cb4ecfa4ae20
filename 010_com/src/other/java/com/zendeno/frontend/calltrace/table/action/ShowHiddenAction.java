/*
 * Toolbar action that asks the call trace view to show its hidden rows again, with a localized
 * name, tooltip, toolbar text and keyboard accelerator.
 */
package com.zendeno.frontend.calltrace.table.action;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.calltrace.table.CallTraceView;
import com.zendeno.frontend.calltree.actions.ActionRegistry;

import java.awt.event.ActionEvent;

import javax.swing.KeyStroke;

public class ShowHiddenAction extends ToolbarAction {
   /**
    * Key code 83 is VK_S, and modifier mask 640 is CTRL_DOWN_MASK (128) plus ALT_DOWN_MASK (512),
    * giving Ctrl+Alt+S.
    */
   public static final KeyStroke SHOW_HIDDEN_KEY = KeyStroke.getKeyStroke(83, 640);
   private CallTraceView view;

   public ShowHiddenAction(CallTraceView view) {
      this.view = view;
      this.setActionName(FrontendMessages.getString("show.hidden.action"));
      ActionRegistry.SHOW_HIDDEN.applyTo(this);
      this.putValue("ShortDescription", CpuMessages.getString("show.hidden.rows.description"));
      this.putValue("AcceleratorKey", SHOW_HIDDEN_KEY);
      this.setToolbarText(FrontendMessages.getString("show.hidden.toolbar"));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.view.showHiddenRows();
   }
}
