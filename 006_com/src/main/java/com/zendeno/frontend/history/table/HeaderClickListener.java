/*
 * Turns clicks on the table header into sorting: the clicked header column is mapped from its view
 * index to its model index and passed to the owner panel's sortByColumn.
 */
package com.zendeno.frontend.history.table;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;

class HeaderClickListener extends MouseAdapter {
   final JTable table;
   final TableMonitorPanel owner;

   HeaderClickListener(TableMonitorPanel owner, JTable table) {
      this.owner = owner;
      this.table = table;
   }

   @Override
   public void mouseClicked(MouseEvent e) {
      JTableHeader header = this.table.getTableHeader();
      int viewCol = header.columnAtPoint(e.getPoint());
      // columnAtPoint returns -1 when the click misses every column, and such clicks are ignored.
      if (viewCol > -1) {
         int modelCol = this.table.convertColumnIndexToModel(viewCol);
         this.owner.sortByColumn(modelCol);
      }
   }
}
