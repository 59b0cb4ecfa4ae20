/*
 * Defines the CPU entry of the comparison wizard. It offers a hot spot comparison and a call tree
 * comparison, and each receives this wizard as its owner.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.source.SnapshotRef;
import com.zendeno.frontend.comparison2.AbstractComparison;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * CPU comparison view
 */
public class CpuComparison extends ComparisonWizard {

    public CpuComparison(AnalysisHost parent, SnapshotRef first) {
        super("CPU", parent, first);
    }

    @Override
    protected List<AbstractComparison> showOverlay() {
        // A new list with new comparison instances is built on every call.
        List<AbstractComparison> result = new ArrayList<>();
        result.add(new HotSpotComparison(this));
        result.add(new CallTreeComparison(this));
        return result;
    }

    @Override
    protected String getSubtitle() {
        return null;
    }
}
