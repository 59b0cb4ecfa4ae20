/*
 * Telemetries tab for a probe. Clicking it selects "telemetryView" on the probe's detail view, and
 * createView builds a new ProbeTelemetriesView for the detail view passed in. The label and
 * telemetry icon are fixed constants.
 */
package com.zendeno.frontend.i.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.probe.ProbeDetailView;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.probes.telemetry.ProbeTelemetriesView;

import javax.swing.Icon;

public class TelemetryViewAction extends ProbeListTab
{
    private static final Icon icon = FrontendUtil.loadImage("telemetry_16.png");
    /**
     * Used by ProbeListTab both as button text and as the key selected on click.
     */
    private static final String viewKey = "telemetryView";

    public TelemetryViewAction(ProbeSettings info)
    {
        super(info, viewKey);
        this.putValue(NAME, "Telemetries");
        this.putValue(SMALL_ICON, icon);
    }

    @Override
    public BaseViewPanel createView(ProbeDetailView session)
    {
        return new ProbeTelemetriesView(session);
    }
}
