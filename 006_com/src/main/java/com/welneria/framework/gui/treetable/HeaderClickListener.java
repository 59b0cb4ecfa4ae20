/*
 * Turns mouse clicks on the tree table's header into onColumnClicked calls that carry a model
 * column index.
 */
package com.welneria.framework.gui.treetable;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;

class HeaderClickListener extends MouseAdapter {

  final JTableHeader header;
  final AbstractTreeTable treeTable;

  HeaderClickListener(AbstractTreeTable treeTable, final JTableHeader header) {
      this.treeTable = treeTable;
      this.header = header;
  }

  public void mouseClicked(MouseEvent e) {
      final int viewCol = header.columnAtPoint(e.getPoint());
      // columnAtPoint gives -1 when the click falls outside every column, and such clicks are
      // ignored.
      if (viewCol > -1) {
          // A click on the indent column passes -1, since that column is built with model index
          // -1.
          int modelCol = treeTable.getTable().convertColumnIndexToModel(viewCol);
          treeTable.onColumnClicked(modelCol);
      }
  }

}
