/*
 * Tree table key action that, for Right or keypad plus when no cell is being edited, first tries
 * to expand the selected row. If that does nothing, it moves the selection to the first child of
 * an already expanded row. In every other case the wrapped action runs.
 * QuickSearchTreeTable.createDelegateAction builds one around each delegated action.
 */
package com.welneria.framework.gui.quicksearch;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.grid.TreeTableUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

class ExpandOrMoveAction extends TreeTable.TreeTableAction {

  ExpandOrMoveAction(QuickSearchTreeTable owner, Action delegatedAction, KeyStroke keyStroke) {
    super(delegatedAction, keyStroke);
    this.owner = owner;
  }
  final QuickSearchTreeTable owner;

  @Override
  public void actionPerformed(ActionEvent e) {
    TreeTable table = (TreeTable) e.getSource();
    if (!table.isEditing()) {
      if (table.isExpandable()) {
        switch (_keyStroke.getKeyCode()) {

          case KeyEvent.VK_RIGHT:
          case KeyEvent.VK_ADD:

            // selectFirstChild is tried only when expandSelectedRow reports no expansion, and
            // success in either step consumes the key.
            if (expandSelectedRow(table, true, true) || selectFirstChild(table)) {
              return;
            }

        }
      }
    }
    // Reached for other keys, while editing, in non-expandable tables, or when neither step
    // changed anything.
    super.actionPerformed(e);
  }

  private boolean selectFirstChild(TreeTable table) {
    int row = table.getSelectionModel().getLeadSelectionIndex();
    int colStart = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();
    int colEnd = colStart;
    // A span over the lead cell widens the checked range, e.g. a span starting at column 0 with 3
    // columns gives 0..2, so a lead anywhere in it counts as the expandable column.
    CellSpan cellSpan = table.getCellSpanAt(row, colStart);
    if (cellSpan != null) {
      colStart = cellSpan.getColumn();
      colEnd = colStart + cellSpan.getColumnSpan() - 1;
    }
    int expandableColumnViewIndex = table.getExpandableColumnViewIndex();
    if (row != -1 && colStart <= expandableColumnViewIndex && colEnd >= expandableColumnViewIndex && isExpandedRowAt(table, row)) {
      // In view order the row right after an expanded row with children is its first child; null
      // means no row follows.
      Row nextRow = table.getRowAt(row + 1);
      if (nextRow != null) {
        /*
         * We're already highlighting a row that has children that are currently expanded, so we'll just highlight the first child
         */
        table.setSelectedRow(nextRow);
        return true;
      }
    }
    return false;
  }

  private boolean isExpandedRowAt(TreeTable table, int row) {
    Row modelRow = TreeTableUtils.getRow(table.getModel(), row);
    if (modelRow != null && modelRow instanceof Expandable) {
      Expandable expandable = (Expandable) modelRow;

      if (expandable.hasChildren() && expandable.isExpanded()) {
        return true;
      }
    }
    return false;
  }

}
