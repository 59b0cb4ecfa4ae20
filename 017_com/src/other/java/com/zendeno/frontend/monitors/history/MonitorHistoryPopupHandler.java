/*
 * Popup handler for the monitor history table that puts the view's show-in-graph action ahead of
 * the parent's menu items.
 */
package com.zendeno.frontend.monitors.history;

public class MonitorHistoryPopupHandler extends MonitorTablePopupHandler {

    public MonitorHistoryPopupHandler(MonitorHistoryView view) {
        super(view);
    }

    @Override
    protected void addMenuItems(com.A.A.B.K.E tm) {
        MonitorHistoryView view = (MonitorHistoryView)getOwner();
        tm.M(view.getShowInGraphAction(), com.A.A.B.K.E.D);
        super.addMenuItems(tm);
    }
}
