/*
 * Non-compact table menu whose items are built at construction through initialize.
 */
package com.zendeno.frontend.history.table;

public final class DefaultPopupMenu extends BaseTableView {
    public DefaultPopupMenu(TableMonitorPanel owner) {
        super(owner, false);
        initialize();
    }
}
