/*
 * Wizard registered under the "probe" key that offers two probe comparisons, hot spots and
 * telemetry, each created with this wizard as its owner.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison.context.ComparisonContext;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level wizard of all probe comparisons.
 */
public class ProbeComparisonSet extends ComparisonWizard {

    public ProbeComparisonSet(SnapshotComparisonFrame frame, ComparisonContext context) {
        super("probe", frame, context);
    }

    @Override
    protected List<Comparison> getComparisons() {
        // Each call builds a fresh list with fresh comparison objects, always in this order: hot
        // spots first, then telemetry.
        ArrayList<Comparison> comparisons = new ArrayList<Comparison>();
        comparisons.add(new ProbeHotSpotComparison(this));
        comparisons.add(new ProbeTelemetryComparison(this));

        return comparisons;
    }

    @Override
    protected String getChooserTitle() {
        return null;
    }
}
