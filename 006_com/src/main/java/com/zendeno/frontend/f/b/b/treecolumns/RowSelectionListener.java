/*
 * Tells the view that a row is selected whenever a table selection event leaves one selected.
 */
package com.zendeno.frontend.f.b.b.treecolumns;

import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class RowSelectionListener implements ListSelectionListener {
   /** The table. */
   final JTable table;

   /** The view. */
   final BaseHotSpotView view;

   RowSelectionListener(BaseHotSpotView view, JTable table) {
      this.view = view;
      this.table = table;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void valueChanged(ListSelectionEvent e) {
      // At -1 nothing is selected, so clearing the selection leaves the view's actions as they
      // were.
      if (table.getSelectedRow() > -1)
         view.onSelectionLost(true);
   }
}
