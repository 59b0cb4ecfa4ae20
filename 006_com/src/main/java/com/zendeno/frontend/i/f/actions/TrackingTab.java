/*
 * Tracker tab for a probe. Clicking it selects "trackerView" on the detail view, and createView
 * returns a new ProbeTrackerView for the detail view passed in. The label is fixed and the icon is
 * public.
 */
package com.zendeno.frontend.i.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probetracker.ProbeTrackerView;

import javax.swing.Icon;

public class TrackingTab extends ProbeListTab
{
    public static final Icon icon = FrontendUtil.loadImage("probe_tracker_16.png");

    /**
     * Serves as both the button text and the key selected on click.
     */
    private static final String viewKey = "trackerView";

    public TrackingTab(ProbeSettings info)
    {
        super(info, viewKey);
        putValue(NAME, "Tracker");
        putValue(SMALL_ICON, icon);
    }

    @Override
    public BaseViewPanel createView(ProbeDetailView session)
    {
        return new ProbeTrackerView(session);
    }
}
