/*
 * Rebuilds the panel's rows from its events list under the table model's lock. It then restores
 * the stack-trace list selection and refreshes action state and the card.
 */
package com.zendeno.frontend.events;

class RefreshTask implements Runnable {
  final ThreadPanel view;

  RefreshTask(ThreadPanel view) {
    this.view = view;
  }

  @Override
  public void run() {
    int listIndex = view.eventList.getSelectedIndex();
    synchronized (((EventTable) view.getModel4().getDataModel()).getLock()) {
      view.reloadRows(view.events, -1);
    }
    // Restores the old index only while a table row is still selected and the index fits the
    // rebuilt list.
    if (view.getTable2().getSelectedRowCount() > 0
        && listIndex < view.eventList.getModel().getSize()) {
      view.eventList.setSelectedIndex(listIndex);
    }
    view.setActionsEnabled(view.getTable2().getSelectedRow() > -1);
    view.refreshCard();
  }
}
