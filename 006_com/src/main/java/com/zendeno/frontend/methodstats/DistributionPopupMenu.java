/*
 * Context menu for a MethodStatisticsView. After the base entries it adds store settings, a
 * separator, load settings, choose output file and another separator, all at normal priority.
 */
package com.zendeno.frontend.methodstats;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;

public class DistributionPopupMenu extends BaseTableView {

    public DistributionPopupMenu(MethodStatisticsView owner) {
        super(owner);
        // initialize runs in the constructor, after super has stored the owner.
        initialize();
    }

    protected void populate(MenuBuilder builder) {
        super.populate(builder);
        // checkInitialized supplies the owner view, which is cast to MethodStatisticsView.
        MethodStatisticsView view = (MethodStatisticsView) checkInitialized();
        builder.addAction(view.storeSettings(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.loadSettings(), MenuBuilder.PRIORITY_NORMAL);
        builder.addAction(view.chooseOutputFile(), MenuBuilder.PRIORITY_NORMAL);
        builder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }

}
