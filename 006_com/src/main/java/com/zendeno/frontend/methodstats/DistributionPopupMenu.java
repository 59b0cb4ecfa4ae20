package com.zendeno.frontend.methodstats;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;

/**
 * Popup menu for the statistics view with store and load settings and choose output file, on top
 * of the base items.
 */
public class DistributionPopupMenu extends BaseTableView {

    public DistributionPopupMenu(MethodStatisticsView owner) {
        super(owner);
        // Built after super so getOwner already returns the statistics view that buildMenu casts
        // to.
        createMenu();
    }

    protected void buildMenu(MenuBuilder builder) {
        super.buildMenu(builder);
        MethodStatisticsView view = (MethodStatisticsView) getOwner();
        builder.addItem(view.storeSettings(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addItem(view.loadSettings(), MenuBuilder.PRIORITY_NORMAL);
        builder.addItem(view.chooseOutputFile(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

}
