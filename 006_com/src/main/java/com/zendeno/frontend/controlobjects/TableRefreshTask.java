/*
 * Runs on the Swing thread, queued by scheduleRefresh, to push the owner's current rows into the
 * model. Rows are tracked by record id rather than index, because trimming and merging can reorder
 * or drop them between refreshes.
 */
package com.zendeno.frontend.controlobjects;

import com.jidesoft.grid.HierarchicalTable;
import com.zendeno.core.model.SampleCounter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

class TableRefreshTask
  implements Runnable
{
  final ControlObjectsView owner;

  TableRefreshTask(ControlObjectsView owner)
  {
    this.owner = owner;
  }

  // Reloads the rows and restores selection and expansion state by object id
  @Override
  public void run()
  {
    HierarchicalTable table = (HierarchicalTable)this.owner.getTable();
    int rowCount = table.getRowCount();
    int[] selectedRows = table.getSelectedRows();
    int childSelection = -1;
    ProbeHierarchicalModel model = (ProbeHierarchicalModel)this.owner.getDataModel();
    List selectedIds = new ArrayList();
    if (selectedRows.length > 0) {
      for (int row : selectedRows) {
        selectedIds.add(((SampleCounter)model.getRow(row)).getRecordId());
      }
    }
    else {
      // With no main-table selection, looks inside expanded rows for a child selection.
      // selectedIds collects every parent that has one, but childSelection keeps only the last
      // index found.
      for (int row = 0; row < rowCount; row++) {
        if (table.isExpanded(row)) {
          int minSelectionIndex = this.owner.getSelectionModelOf(table.getChildComponentAt(row)).getMinSelectionIndex();
          if (minSelectionIndex > -1) {
            childSelection = minSelectionIndex;
            selectedIds.add(((SampleCounter)model.getRow(row)).getRecordId());
          }
        }
      }
    }
    List expandedIds = new ArrayList();
    for (int row = 0; row < rowCount; row++) {
      if (table.isExpanded(row)) {
        expandedIds.add(((SampleCounter)model.getRow(row)).getRecordId());
      }
    }
    // Collapses and clears selection before swapping rows, since the old row indexes no longer
    // apply.
    table.collapseAllRows();
    model.setUpdating(true);
    table.clearSelection();
    model.setRows(this.owner.rows);
    // Ids that are no longer present, for example trimmed rows, are skipped.
    for (Long id : (List<Long>)selectedIds) {
      int index = model.indexOfRow(id);
      if (index > -1)
        table.getSelectionModel().addSelectionInterval(index, index);
    }
    for (Long id : (List<Long>)expandedIds) {
      int index = model.indexOfRow(id);
      if (index > -1) {
        table.expandRow(index);
      }
    }
    rowCount = table.getRowCount();
    int row = 0;

    // Example: the child table under the row with id 42 had index 3 selected. After the reload
    // that row is found again and re-expanded, and its new child table gets index 3 selected and
    // takes focus.
    while (row < rowCount) {
      if (table.isExpanded(row)) {
        table.refreshRow(row);
        if ((childSelection > -1) && (!selectedIds.isEmpty()))
        {
          SampleCounter counter = (SampleCounter)model.getRow(row);
          if (selectedIds.contains(counter.getRecordId())) {
            JTable childTable = this.owner.getTableOf(table.getChildComponentAt(row));
            childTable.getSelectionModel().setSelectionInterval(childSelection, childSelection);
            childTable.requestFocusInWindow();
          }
        }
      }
      row++;
    }

    // Enables or disables the actions according to whether a main-table row is selected now.
    this.owner.updateSelectionState(this.owner.getTable().getSelectedRow() > -1);

    this.owner.refreshRowHeights();
  }
}
