/*
 * Toolbar action that collapses every node of a CallTraceTable. It carries a localized name, a
 * description and the shared collapse-all icon.
 */
package com.zendeno.frontend.treetable.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.k.b.calltrace.CallTraceTable;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class CollapseAllAction extends ToolbarAction {
  private CallTraceTable view;

  public CollapseAllAction(CallTraceTable view) {
    this.view = view;
    setName4(FrontendMessages.getMessage("collapse.all.action"));
    putValue(Action.SMALL_ICON, Dialogs.collapseAllIcon);
    putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("collapse.all.nodes.description"));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // Acts on the whole table, so the current selection plays no part.
    view.collapseAll();
  }

}
