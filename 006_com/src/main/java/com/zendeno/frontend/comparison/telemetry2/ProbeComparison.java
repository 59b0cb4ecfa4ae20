/*
 * Builds the probe comparison wizard under the key "probe" and supplies its two comparisons: probe
 * hot spots and probe telemetry, in that order.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.actions.CreateComparisonAction;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class ProbeComparison extends ComparisonWizard {
    public ProbeComparison(SnapshotComparisonFrame frame, CreateComparisonAction action) {
        super("probe", frame, action);
    }

    /**
     * Creates a new list with fresh comparison objects on each call. The order of the list sets
     * the order in which the comparisons are offered.
     */
    @Override
    protected List showBusyOverlay() {
        List pages = new ArrayList();
        pages.add(new ProbeHotSpotComparison(this));
        pages.add(new ProbeTelemetryComparison(this));
        return pages;
    }

    /**
     * Returns null, so no layered root is given.
     */
    @Override
    protected String getLayeredRoot() {
        return null;
    }
}
