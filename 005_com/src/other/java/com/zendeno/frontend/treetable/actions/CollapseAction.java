/*
 * Row action that collapses each selected row by calling expandRow with false on that row's
 * current index.
 */
package com.zendeno.frontend.treetable.actions;

import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.k.b.calltrace.CallTraceTable;

import javax.swing.Action;

public class CollapseAction extends RowAction {
  public CollapseAction(CallTraceTable view) {
    super(view);

    setName4(CpuMessages.getString("collapse.action"));
    putValue(Action.SMALL_ICON, CommonIcons.collapseIcon);
    putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("collapse.description"));
  }

  @Override
  protected void handleRow(Row element) {
    // The index is looked up again for each row because collapsing an earlier row can change the
    // rows that follow.
    getView().expandRow(getView().getRowIndex(element), false);
  }

}
