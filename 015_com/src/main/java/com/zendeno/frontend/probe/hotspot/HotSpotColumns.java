/*
 * Extends the inherited column menu with the hot spot view's tracker submenu, but only when that
 * view created one.
 */
package com.zendeno.frontend.probe.hotspot;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.views.common.tree.CallTreeColumns;
import com.zendeno.frontend.views.probes.base.actions.AddToTrackerMenu;

public class HotSpotColumns extends CallTreeColumns {

    public HotSpotColumns(HotSpotView view) {
        super(view);
    }
    
    @Override
    protected void addMenuItems(MenuBuilder menuBuilder) {
        super.addMenuItems(menuBuilder);
        HotSpotView probeView = (HotSpotView) getView();
        AddToTrackerMenu hotSpotSummary = probeView.getHotSpotSummary();
        if (hotSpotSummary != null) {
            // Priority 50 above normal places the tracker action, and the separator at 51 follows
            // it directly.
            menuBuilder.add(hotSpotSummary.getAction(), MenuBuilder.PRIORITY_NORMAL + 50);
            menuBuilder.addSeparator(Integer.valueOf(MenuBuilder.PRIORITY_NORMAL + 50 + 1));
        }
    }

}
