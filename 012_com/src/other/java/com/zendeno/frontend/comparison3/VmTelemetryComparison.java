/*
 * Builds the VM telemetry comparison wizard, titled "VM telemetry" in both the wizard and its
 * display name. It offers four comparison types in a fixed order: a FeedComparisonPage first, then
 * ComparisonPage instances for the threads, classes and GC activity telemetry types. Each call to
 * getComparisonTypes creates new page objects tied to this wizard. getChooserLabel gives the
 * explanatory text shown with the type choice.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.core.monitor.telemetry.TelemetryType;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison4.ComparisonAction;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.util.ArrayList;
import java.util.List;

public class VmTelemetryComparison extends ComparisonWizard {

    private static final String TITLE = "VM telemetry";


    public VmTelemetryComparison(ComparisonWindow window, ComparisonAction action) {
        super(TITLE, window, action);
    }

    public String getDisplayName() {
        return TITLE;
    }

    protected List<ComparisonType> getComparisonTypes() {
        List<ComparisonType> list = new ArrayList<ComparisonType>();
        list.add(new FeedComparisonPage(this));
        list.add(new ComparisonPage(this, TelemetryType.THREADS));
        list.add(new ComparisonPage(this, TelemetryType.CLASSES));
        list.add(new ComparisonPage(this, TelemetryType.GC_ACTIVITY));
        return list;
    }

    protected String getChooserLabel() {
        return "All comparisons are between multiple snapshots and compare certain values of the selected telemetry type.";
    }
}
