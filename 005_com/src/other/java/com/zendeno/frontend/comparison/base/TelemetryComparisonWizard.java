/*
 * A comparison wizard for telemetry. It passes localized title and prompt texts to the base wizard
 * and supplies the comparison kinds the user can choose between. Four controllers are listed in a
 * fixed order: a heap statistics comparison, followed by TelemetryComparisonPage tabs for object,
 * class and thread statistics. Each controller is given this wizard as its owner.
 */
package com.zendeno.frontend.comparison.base;

import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.actions.AbstractCompareAction;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a {@link ComparisonWizard} for telemetry types.
 */
public class TelemetryComparisonWizard extends ComparisonWizard {

    public TelemetryComparisonWizard(ComparisonFrame parent, AbstractCompareAction action) {
        super(SnapshotMessages.getString("telemetry.comparison.wizard.title"), 
                SnapshotMessages.getString("choose.telemetry.comparison.label"), parent, action);
    }
    
    @Override
    protected List<ComparisonController> getComparisonTypes() {
        // A fresh list with new controller instances is built on every call, in the insertion
        // order below.
        ArrayList<ComparisonController> comparisonTypes = new ArrayList<>();
        comparisonTypes.add(new HeapStatisticsComparison(this));
        comparisonTypes.add(new TelemetryComparisonPage(this, TelemetryType.OBJECT_STATISTICS));
        comparisonTypes.add(new TelemetryComparisonPage(this, TelemetryType.CLASS_STATISTICS));
        comparisonTypes.add(new TelemetryComparisonPage(this, TelemetryType.THREAD_STATISTICS));
        return comparisonTypes;
    }

    @Override
    protected String getPlatformPadding() {
        // Returns the introductory text for telemetry comparisons, looked up under its message
        // key.
        return SnapshotMessages.getText("comparison.choose.snapshots.telemetries", 
            "All comparisons are between multiple snapshots " +
            "and compare certain values of the selected telemetry type.");
    }
}
