/*
 * Context menu for the monitor usage table that puts the view's row action first, then a
 * separator, then the base table menu items.
 */
package com.zendeno.frontend.monitorstats;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views2.base.table.StatisticsTableView;
import com.zendeno.frontend.views2.base.table.TableContextMenu;

public class MonitorUsageToolbar extends TableContextMenu {

    public MonitorUsageToolbar(StatisticsTableView view) {
        super(view);
    }

    @Override
    protected void buildMenu(MenuBuilder builder) {
        // The view must be a MonitorUsageView or the cast fails.
        builder.addAction(((MonitorUsageView)getView()).getRowAction(), MenuBuilder.DEFAULT_GROUP);
        builder.addSeparator(MenuBuilder.DEFAULT_GROUP);
        super.buildMenu(builder);
    }
}
