/*
 * Builds the outlier table's context menu. After the base table items it adds the panel's copy
 * action, then the source and bytecode actions, with separators, all at priority PRIORITY_NORMAL +
 * 40 so they form one group.
 */
package com.zendeno.frontend.views.cpu.outlier;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.display.base.table.TableMenu;

public class OutlierActionMenu extends TableMenu {
    public OutlierActionMenu(OutlierDetectionPanel panel) {
        super(panel);
        initMenu();
    }

    @Override
    protected void addMenuItems(MenuBuilder popupMenu) {
        super.addMenuItems(popupMenu);

        OutlierDetectionPanel panel = (OutlierDetectionPanel) getOwner();
        popupMenu.addAction(panel.getCopyAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addAction(panel.getExportAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addAction(panel.getViewAction(), MenuBuilder.PRIORITY_NORMAL + 40);
        popupMenu.addSeparator(MenuBuilder.PRIORITY_NORMAL + 40);
    }
}
