/*
 * Builds a differential call tree between two profiling snapshots and shows it in a CallTreeView
 * table. It cannot be aggregated. Its options page is a plain ThreadAwareComparison, so it offers
 * thread status, aggregation level and difference calculation, but no hot spot type.
 */
package com.zendeno.frontend.comparison.profiling;

import com.zendeno.frontend.comparison.view.ComparisonProperties;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.comparison.view.table.CallTreeView;
import com.zendeno.frontend.comparison2.ViewParametersPage;

public class CallTreeComparison extends ProfilingComparison {

    public CallTreeComparison(ProfilingPage page) {
        super(page);
    }

    public String getTitle() {
        return "Call tree comparison";
    }

    public String getKey() {
        return "CallTree";
    }

    public String getDescription() {
        return "Calculates a differential call tree of two snapshots. Use this comparison to show a detailed "
                + "analysis of of the performance changes between two runs.";
    }

    protected ComparisonTab createDataTable(ComparisonProperties properties) {
        return new CallTreeView(properties, getContext());
    }

    public boolean isAggregatable() {
        return false;
    }

    /**
     * Each call builds a new options page and keeps no reference to it, unlike HotSpotComparison.
     */
    protected ViewParametersPage createOptions() {
        return new ThreadAwareComparison(this);
    }
}
