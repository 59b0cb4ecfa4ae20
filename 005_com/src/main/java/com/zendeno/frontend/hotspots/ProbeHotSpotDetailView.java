/*
 * Extends the hot spot popup menu for probe views. After the inherited entries and the optional
 * tracker submenu, it appends the view's show-events action at lowest priority, followed by a
 * spacer.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;

public class ProbeHotSpotDetailView extends HotSpotDetailRenderer {

    public ProbeHotSpotDetailView(ProbeHotSpotView view) {
        super(view);
    }

    /**
     * Calls the inherited buildMenu through super because this class's own buildMenu delegates
     * back here, which would otherwise recurse.
     */
    protected ProbeHotSpotView getHotSpotView() {
        return (ProbeHotSpotView) super.buildMenu();
    }

    @Override
    protected void populate(MenuBuilder menu) {
        super.populate(menu);
        menu.addAction(getHotSpotView().getShowEventsAction(),
                MenuBuilder.PRIORITY_LOWEST);
        menu.addSpacer(MenuBuilder.PRIORITY_LOW);
    }

    @Override
    protected AbstractCallTreeView buildMenu() {
        return getHotSpotView();
    }
}
