/*
 * Toolbar action for a probe's telemetry view, labeled "Telemetries", whose createView builds a
 * ProbeTelemetriesView for the container. Unlike the base, it returns true from getButtonSize, and
 * it keeps the base's non-session-bound default.
 */
package com.zendeno.frontend.view.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.j.icons.Probe2;
import com.zendeno.frontend.j.icons.ProbeContainer;
import com.zendeno.frontend.j.icons.ProbeView;
import com.zendeno.frontend.telemetry2.ProbeTelemetriesView;

import javax.swing.Icon;

public class TelemetryAction extends ViewAction {
    private static final Icon telemetryIcon = IconLoader.load("telemetry_16.png");
    private static final String viewId = "telemetryView";

    public TelemetryAction(Probe2 d) {
        super(d, viewId);
        putValue(NAME, "Telemetries");
        putValue(SMALL_ICON, telemetryIcon);
    }

    @Override
    public ProbeView createView(ProbeContainer container) {
        return new ProbeTelemetriesView(container);
    }

    @Override
    public boolean getButtonSize() {
        // Overrides the base value of false.
        return true;
    }
}
