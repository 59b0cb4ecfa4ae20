/*
 * Keeps the session's detail panel in step with the table selection: on each selection change, if
 * that panel exists and is shown, it receives the owner's text for the current selection.
 */
package com.zendeno.frontend.history.table;

import com.zendeno.frontend.export.DetailPanel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class SelectionChangeListener implements ListSelectionListener {
   final TableMonitorPanel owner;

   SelectionChangeListener(TableMonitorPanel owner) {
      this.owner = owner;
   }

   @Override
   public void valueChanged(ListSelectionEvent e) {
      DetailPanel dpanel = this.owner.getSession().getMessageDialog();
      if (dpanel != null && dpanel.isShown()) {
         dpanel.showDetails(this.owner.getSelectedValueText());
      }

   }
}
