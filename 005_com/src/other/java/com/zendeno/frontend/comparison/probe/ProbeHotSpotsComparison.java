/*
 * Probe comparison type that compares the hot spots of a selected probe between two snapshots,
 * shown in a hot spot comparison view built from the comparison data and the current view
 * settings. Like the call tree variant, it has its own fixed id and reports the second selection
 * as disabled.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.views.HotSpotComparisonView;

public class ProbeHotSpotsComparison extends ProbeComparisonBase {
    /**
     * Returned by getId; it differs from the id of the call tree comparison.
     */
    public static final String hotSpotsId = "ProbeHotSpots";

    public ProbeHotSpotsComparison(ProbeComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("probe.hot.spot.comparison.label");
    }

    @Override
    public String getId() {
        return hotSpotsId;
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.probe.hotspots",
                "Calculates a comparison of the hot spots of a selected probe between two snapshots. "
                        + "This works for all probes that show a hot spots view.");
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData data) {
        return new HotSpotComparisonView(data, getViewSettings());
    }

    @Override
    public boolean isSecondSelectionDisabled() {
        return true;
    }
}
