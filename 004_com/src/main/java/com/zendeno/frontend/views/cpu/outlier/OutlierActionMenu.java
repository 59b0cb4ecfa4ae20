package com.zendeno.frontend.views.cpu.outlier;

import com.welneria.framework.gui.menu.PopupMenuBuilder;
import com.zendeno.frontend.display.base.table.TableMenu;

/**
 * Context menu for the outlier table. After the base items it adds copy, then show source and show
 * bytecode, in the action group.
 */
public class OutlierActionMenu extends TableMenu {
    public OutlierActionMenu(OutlierDetectionPanel panel) {
        super(panel);
        initMenu();
    }

    @Override
    protected void addMenuItems(PopupMenuBuilder popupMenu) {
        super.addMenuItems(popupMenu);

        OutlierDetectionPanel panel = (OutlierDetectionPanel) getOwner();
        popupMenu.addAction(panel.getCopyAction(), PopupMenuBuilder.ACTION_GROUP);
        popupMenu.addSeparator(PopupMenuBuilder.ACTION_GROUP);
        popupMenu.addAction(panel.getExportAction(), PopupMenuBuilder.ACTION_GROUP);
        popupMenu.addAction(panel.getViewAction(), PopupMenuBuilder.ACTION_GROUP);
        popupMenu.addSeparator(PopupMenuBuilder.ACTION_GROUP);
    }
}
