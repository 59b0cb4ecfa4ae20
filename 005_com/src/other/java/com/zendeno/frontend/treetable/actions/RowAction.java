/*
 * Base for toolbar actions that apply handleRow to every selected row of a CallTraceTable.
 * Subclasses only decide what to do with one row.
 */
package com.zendeno.frontend.treetable.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.k.b.calltrace.CallTraceTable;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

public abstract class RowAction extends ToolbarAction {
  private CallTraceTable view;

  public RowAction(CallTraceTable view) {
    this.view = view;
  }

  /**
   * Called once for each selected row, in the order that getSelectedRows returns. With no
   * selection it is never called.
   */
  protected abstract void handleRow(Row element);

  protected CallTraceTable getView() {
    return view;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // collect the rows first, handling a row may change the selection
    int[] selectedRows = view.getSelectedRows();
    List<Row> selectedElements = new ArrayList<Row>(selectedRows.length);
    for (int i : selectedRows) {
      // Each table row is cast to Row, so every row in the table must be a Row.
      selectedElements.add((Row)view.getRowAt(i));
    }
    for (Row element : selectedElements) {
      handleRow(element);
    }
  }
}
