/*
 * Queued by scheduleRefresh to relabel the column headers and then fire a full data-changed event
 * on the model.
 */
package com.zendeno.frontend.history.table;

class HeaderRefreshTask implements Runnable {
   final TableMonitorPanel owner;

   HeaderRefreshTask(TableMonitorPanel owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      this.owner.updateHeaderNames();
      this.owner.getDataModel().fireTableDataChanged();
   }
}
