/*
 * Builds the context menu for the method statistics table, appending the panel's add-exceptional
 * action and then its drill-down and copy actions after the base table items, with a separator
 * closing each group. The panel comes from buildItems() cast to MethodStatisticsPanel, not from
 * the constructor argument.
 */
package com.zendeno.frontend.methodstatistics;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.table.ContextMenuBuilder;

public class DistributionPopupMenu extends ContextMenuBuilder {
    //~ Constructors ---------------------------------------------------------------------------------------------------

    public DistributionPopupMenu(MethodStatisticsPanel owner) {
        super(owner);
        initialize();
    }

    //~ Methods --------------------------------------------------------------------------------------------------------

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        super.addMenuItems(menuBuilder);

        MethodStatisticsPanel owner = (MethodStatisticsPanel) buildItems();

        menuBuilder.add(owner.getAddExceptionalAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.add(owner.getDrillDownAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.add(owner.getCopyAction(), MenuBuilder.PRIORITY_NORMAL);
        menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL);
    }
}
