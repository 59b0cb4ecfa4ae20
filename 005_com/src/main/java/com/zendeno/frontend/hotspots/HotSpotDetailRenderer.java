/*
 * Adds a tracker submenu to the popup menu of hot spot rows. After the inherited column entries,
 * it adds the tracker submenu at lowest priority, followed by a spacer. This happens only when the
 * view obtained from buildMenu has created a tracker.
 */
package com.zendeno.frontend.hotspots;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.calltree2.ThreadTreeColumns;
import com.zendeno.frontend.toolbar.actions2.AddToTrackerMenu;

public class HotSpotDetailRenderer extends ThreadTreeColumns {

    public HotSpotDetailRenderer(BaseHotSpotView view) {
        super(view);
    }

    @Override
    protected void populate(MenuBuilder menu) {
        super.populate(menu);
        AddToTrackerMenu hotSpotTracker = ((BaseHotSpotView) buildMenu()).getHotSpotTracker();
        if (hotSpotTracker != null)
        {
            menu.addAction(hotSpotTracker.createMenu(), MenuBuilder.PRIORITY_LOWEST);
            menu.addSpacer(MenuBuilder.PRIORITY_LOW + 1);
        }
    }
}
