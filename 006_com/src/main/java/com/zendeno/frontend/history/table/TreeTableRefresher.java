/*
 * Runnable posted by scheduleRefresh that calls setRows(null) on the owner's data model.
 */
package com.zendeno.frontend.history.table;

class TreeTableRefresher implements Runnable {
    final TableViewBase owner;

    TreeTableRefresher(TableViewBase owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.getDataModel().setRows(null);
    }
}
