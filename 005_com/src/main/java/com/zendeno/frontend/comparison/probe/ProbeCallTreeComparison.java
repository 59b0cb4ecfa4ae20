/*
 * Probe comparison type that builds a differential call tree of two snapshots and is identified by
 * a fixed id, with a label and description from the snapshot message bundle. createView wraps the
 * comparison data and the current view settings in a call tree comparison view. Like the hot spots
 * variant, it reports the second selection as disabled.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.views.CallTreeComparisonView;

public class ProbeCallTreeComparison extends ProbeComparisonBase {
    /**
     * Returned by getId; it differs from the id of the hot spots comparison.
     */
    public static final String callTreeId = "ProbeCallTree";

    public ProbeCallTreeComparison(ProbeComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("probe.call.tree.comparison.label");
    }

    @Override
    public String getId() {
        return callTreeId;
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.probe.calltree",
                "Calculates a differential probe call tree of two snapshots. Use this comparison to show a detailed analysis of of the performance changes between two runs.");
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData data) {
        return new CallTreeComparisonView(data, getViewSettings());
    }

    @Override
    public boolean isSecondSelectionDisabled() {
        return true;
    }
}
