/*
 * Row action that expands each selected row by calling expandRow with true on that row's current
 * index.
 */
package com.zendeno.frontend.treetable.actions;

import com.welneria.framework.gui.CommonIcons;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.cpu.view.CpuMessages;
import com.zendeno.frontend.k.b.calltrace.CallTraceTable;

import javax.swing.Action;

public class ExpandAction extends RowAction {
  public ExpandAction(CallTraceTable view) {
    super(view);

    setName4(CpuMessages.getString("expand.action"));
    putValue(Action.SMALL_ICON, CommonIcons.expandIcon);
    putValue(Action.SHORT_DESCRIPTION, CpuMessages.getString("expand.nodes.description"));
  }

  @Override
  protected void handleRow(Row element) {
    // The index is looked up for each row when it is handled, because expanding an earlier row can
    // move the later ones.
    getView().expandRow(getView().getRowIndex(element), true);
  }

}
