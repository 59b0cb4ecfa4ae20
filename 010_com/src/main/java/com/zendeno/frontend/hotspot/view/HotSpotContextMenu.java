/*
 * Context menu for hot-spot views that puts the host view's selection item at the top, above the
 * standard tree menu items.
 */
package com.zendeno.frontend.hotspot.view;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.common.tree.TreeMenu;

class HotSpotContextMenu extends TreeMenu {
    private HotSpotViewHost host;

    public HotSpotContextMenu(HotSpotViewHost host) {
        super(host.getCallTreeView(), false);
        this.host = host;
        // Built only after host is assigned, because addMenuItems reads host.
        buildMenu();
    }

    @Override
    protected void addMenuItems(MenuBuilder builder) {
        builder.addItem(host.getView().getSelectionItem(), MenuBuilder.PRIORITY_TOP);
        super.addMenuItems(builder);
    }
}
