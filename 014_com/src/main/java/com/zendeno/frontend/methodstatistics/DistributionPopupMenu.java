package com.zendeno.frontend.methodstatistics;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.table.ContextMenuBuilder;

/**
 * Context menu for the method statistics table.
 */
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

        // Items are added in the order they appear; the separator calls split them into groups.
        menuBuilder.add(owner.getAddExceptionalAction(), MenuBuilder.SEPARATOR);
        menuBuilder.add(MenuBuilder.SEPARATOR);
        menuBuilder.add(owner.getDrillDownAction(), MenuBuilder.SEPARATOR);
        menuBuilder.add(owner.getCopyAction(), MenuBuilder.SEPARATOR);
        menuBuilder.add(MenuBuilder.SEPARATOR);
    }
}
