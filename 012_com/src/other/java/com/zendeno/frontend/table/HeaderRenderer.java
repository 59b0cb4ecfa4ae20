package com.zendeno.frontend.table;

import com.lordelix.TreeTable2;

import javax.swing.JTable;

/**
 * Renderer that sets a sort icon for the sort column. Handles the special case of a TreeTable2.
 */
public class HeaderRenderer
    extends SortIconHeaderRenderer {
  private JTable table;

  /**
   * A default table header cell renderer is obtained from <code>table</code>.
   */
  public HeaderRenderer(JTable table) {
    super(table);
    this.table = table;
  }

  protected int getSortColumn() {
    return getCoreModel().getSortColumn();
  }

  protected boolean isSortAscending() {
    return getCoreModel().isSortDescending();
  }

  private SortableTableModel getCoreModel() {
    // For a TreeTable2 the sort state comes from its tree model's source model; otherwise the
    // table model itself must be a SortableTableModel.
    if (table instanceof TreeTable2) {
      return (SortableTableModel) ((TreeTableModel) ((TreeTable2) table).getTreeModel()).getSourceModel();
    } else {
      return (SortableTableModel) table.getModel();
    }
  }
}
