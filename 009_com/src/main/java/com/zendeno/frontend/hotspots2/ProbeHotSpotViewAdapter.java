/*
 * Context menu provider for ProbeHotSpotView that adds its show-events action after the standard
 * hot spot menu items.
 */
package com.zendeno.frontend.hotspots2;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.ui.stacktrace.tree.TreeViewComponent;

public class ProbeHotSpotViewAdapter extends HotSpotViewAdapter {
    public ProbeHotSpotViewAdapter(ProbeHotSpotView view) {
        super(view);
    }

    protected ProbeHotSpotView getProbeView() {
        return (ProbeHotSpotView)super.getView();
    }

    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        super.addMenuItems(menuBuilder);
        menuBuilder.addAction(this.getProbeView().getShowEventsAction(), MenuBuilder.DEFAULT_GROUP);
        menuBuilder.setOrder(MenuBuilder.PRIORITY_NORMAL);
    }

    /**
     * Returns the same view as getProbeView, typed for the superclass.
     */
    @Override
    protected TreeViewComponent getView() {
        return this.getProbeView();
    }
}
