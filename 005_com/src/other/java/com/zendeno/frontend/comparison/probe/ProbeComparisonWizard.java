/*
 * Comparison wizard for probes, titled from the snapshot message bundle, that offers three
 * comparison types in a fixed order: probe hot spots, probe call tree and ProbeComparison. Each
 * call to getComparisonTypes builds new instances with this wizard as their owner, and the wizard
 * returns no platform padding.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.actions.AbstractCompareAction;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class ProbeComparisonWizard extends ComparisonWizard {
    public ProbeComparisonWizard(ComparisonFrame comparisonFrame, AbstractCompareAction action) {
        super(SnapshotMessages.getString("probe.comparison.wizard.title"),
                SnapshotMessages.getString("choose.probe.comparison.label"), comparisonFrame, action);
    }

    @Override
    protected String getPlatformPadding() {
        return null;
    }

    @Override
    protected List<ComparisonController> getComparisonTypes() {
        List<ComparisonController> comparisons = new ArrayList<>();
        comparisons.add(new ProbeHotSpotsComparison(this));
        comparisons.add(new ProbeCallTreeComparison(this));
        comparisons.add(new ProbeComparison(this));

        return comparisons;
    }
}
