/*
 * Context menu for the outlier table. After the inherited items it adds the panel's view action,
 * then the jump and copy actions, with a spacer after each group.
 */
package com.zendeno.frontend.advancedcpu.outlier;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.views.display.grid.GridContextMenu;

@SuppressWarnings("serial")
public class OutlierStatisticsLayout extends GridContextMenu {

    public OutlierStatisticsLayout(OutlierDetectionPanel panel) {
        super(panel);
        // Builds the menu once construction through super is complete.
        initialize();
    }

    @Override
    protected void populateMenu(MenuBuilder helper) {
        super.populateMenu(helper);
        // The owner is the outlier panel passed to the constructor, so this cast holds.
        OutlierDetectionPanel outlierDetectionPanel = (OutlierDetectionPanel) getOwner();

        helper.addAction(outlierDetectionPanel.getViewAction(), MenuBuilder.PRIORITY_MEDIUM);
        helper.addSpacer(MenuBuilder.PRIORITY_MEDIUM);

        helper.addAction(outlierDetectionPanel.getJumpAction(), MenuBuilder.PRIORITY_MEDIUM);
        helper.addAction(outlierDetectionPanel.getCopyAction(), MenuBuilder.PRIORITY_MEDIUM);
        helper.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
    }
}
