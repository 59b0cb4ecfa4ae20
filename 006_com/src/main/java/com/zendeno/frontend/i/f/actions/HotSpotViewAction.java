/*
 * Hot-spots tab for a probe. Clicking it selects its view key on the probe's detail view, and
 * createView builds a new ProbeHotSpotsView for the detail view it is given. Its label and warning
 * icon are fixed rather than taken from the probe settings.
 */
package com.zendeno.frontend.i.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.hotspots.ProbeHotSpotsView;

import javax.swing.Icon;

public class HotSpotViewAction extends ProbeListTab
{
    private static final Icon icon = FrontendUtil.loadImage("warning_triangle_16.png");
    /**
     * Passed to ProbeListTab both as the button text and as the key that actionPerformed selects
     * on the detail view.
     */
    private static final String viewKey = "hotSpotView";

    public HotSpotViewAction(ProbeSettings info)
    {
        super(info, viewKey);
        this.putValue(NAME, "Hot Spots");
        this.putValue(SMALL_ICON, icon);
    }

    @Override
    public BaseViewPanel createView(ProbeDetailView session)
    {
        return new ProbeHotSpotsView(session);
    }
}
