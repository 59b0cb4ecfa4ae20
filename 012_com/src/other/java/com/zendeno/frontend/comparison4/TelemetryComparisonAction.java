/*
 * Telemetry variant of the comparison action: it supplies the "telemetry" label, its icons and a
 * VmTelemetryComparison wizard, and it requires at least two snapshots.
 */
package com.zendeno.frontend.comparison4;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison3.VmTelemetryComparison;

import javax.swing.Icon;

public class TelemetryComparisonAction extends ComparisonAction {
    /**
     * Static icons are loaded at class initialization, so the superclass constructor can already
     * read them through the getters.
     */
    private static final Icon newTelemetryIcon16 = FrontendUtil.loadImage("new_telemetry_comparison_16.png");
    private static final Icon newTelemetryIcon24 = FrontendUtil.loadImage("new_telemetry_comparison_24.png");
    private static final Icon telemetryIcon16 = FrontendUtil.loadImage("telemetry_16.png");

    public TelemetryComparisonAction(ComparisonWindow frontend) {
        super(frontend);
    }

    public String getKindName() {
        return "telemetry";
    }

    public Icon getSmallIcon() {
        return newTelemetryIcon16;
    }

    public Icon getLargeIcon() {
        return newTelemetryIcon24;
    }

    public Icon getIcon() {
        return telemetryIcon16;
    }

    protected ComparisonWizard createDialog() {
        // The wizard receives both the frontend and this action.
        return new VmTelemetryComparison(getFrontend(), this);
    }

    protected int getMinSnapshots() {
        // Two snapshots are required, so with only one listed the warning reads "at least 2
        // snapshots".
        return 2;
    }
}
