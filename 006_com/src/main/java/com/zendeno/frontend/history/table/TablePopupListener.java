/*
 * Opens the owner panel's popup menu when a mouse event on the table or its viewport is the
 * platform's popup trigger. Press, release and click are all checked because platforms differ on
 * which of them is the trigger. The owner can veto the click path and can stop every popup.
 */
package com.zendeno.frontend.history.table;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

class TablePopupListener extends MouseAdapter {
   final JTable table;
   final TableMonitorPanel owner;

   TablePopupListener(TableMonitorPanel owner, JTable table) {
      this.owner = owner;
      this.table = table;
   }

   @Override
   public void mousePressed(MouseEvent e) {
      this.showPopupIfTrigger(e);
   }

   @Override
   public void mouseReleased(MouseEvent e) {
      this.showPopupIfTrigger(e);
   }

   @Override
   public void mouseClicked(MouseEvent e) {
      // Only clicks go through shouldSkipPopup; presses and releases are always checked.
      if (!this.owner.shouldSkipPopup(this.table, e)) {
         this.showPopupIfTrigger(e);
      }

   }

   private void showPopupIfTrigger(MouseEvent event) {
      if (event.isPopupTrigger()) {
         int x = event.getX();
         int y = event.getY();
         if (this.table.isShowing() && !this.owner.isPopupSuppressed()) {
            int row = this.table.rowAtPoint(new Point(x, y));
            // With shouldSelectOnPopup, right-clicking an unselected row makes it the only
            // selection, while a click on a row that is already selected keeps the current,
            // possibly multiple, selection; clicks below the last row return -1 and leave the
            // selection alone.
            if (row > -1 && this.owner.shouldSelectOnPopup() && !this.table.isRowSelected(row)) {
               this.table.clearSelection();
               ListSelectionModel selModel = this.table.getSelectionModel();
               selModel.setSelectionInterval(row, row);
            }

            ((TableMonitorPanel)this.owner).popupMenu.show(this.table, x, y);
         }

      }
   }
}
