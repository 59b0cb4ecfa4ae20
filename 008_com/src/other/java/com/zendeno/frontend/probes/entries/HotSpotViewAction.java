/*
 * Action that switches a probe card to the view named hotSpotView and builds it as a
 * ProbeHotSpotsView, with a fixed "Hot Spots" name and the warning triangle image as its icon.
 */
package com.zendeno.frontend.probes.entries;

import com.zendeno.frontend.window.view.BaseView;
import com.zendeno.frontend.probes.ProbeCard;
import com.zendeno.frontend.probes.ProbeItem;
import com.zendeno.frontend.probehotspots.ProbeHotSpotsView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;

import javax.swing.Icon;

public class HotSpotViewAction extends ViewAction
{
    private static final String viewName = "hotSpotView";
    /**
     * Loaded once at class initialization and shared by every instance.
     */
    private static final Icon icon = GuiHelper.loadIcon("warning_triangle_16.png");

    public HotSpotViewAction(ProbeItem owner)
    {
        super(owner, viewName);

        putValue(NAME, "Hot Spots");
        putValue(SMALL_ICON, icon);
    }


    @Override
    public BaseView<MainWindow> createView(ProbeCard card)
    {
        return new ProbeHotSpotsView(card);
    }
}
