/*
 * Probe tab whose label and icon come from the probe settings, using the plural name and small
 * icon, rather than from constants. createView delegates to those settings, so the panel type
 * depends on the probe.
 */
package com.zendeno.frontend.i.f.actions;

import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;

public class LockingHistoryTab extends ProbeListTab
{
    private static final String viewKey = "controlObjectView";

    public LockingHistoryTab(ProbeSettings info)
    {
        super(info, viewKey);
        putValue(NAME, info.getPluralName());
        putValue(SMALL_ICON, info.getSmallIcon());
    }

    @Override
    public BaseViewPanel createView(ProbeDetailView session)
    {
        // Uses the node of the session passed in, not the settings given to the constructor.
        ProbeSettings info = session.getNode();
        return info.createView(session);
    }
}
