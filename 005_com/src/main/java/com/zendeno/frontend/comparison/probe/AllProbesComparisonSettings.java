/*
 * Comparison options panel for probe comparisons that covers all threads by default, hides the
 * aggregation control and reports the difference calculation as fixed. It does this by overriding
 * three hooks of the base options panel.
 */
package com.zendeno.frontend.comparison.probe;

import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.frontend.comparison.difference.ComparisonOptionsPanel;

public class AllProbesComparisonSettings extends ComparisonOptionsPanel {
    public AllProbesComparisonSettings(ProbeComparisonBase comparison) {
        super(comparison);
    }

    @Override
    protected CallTreeScope getDefaultThreadStatus() {
        return CallTreeScope.ALL;
    }

    @Override
    protected boolean isAggregationShown() {
        return false;
    }

    @Override
    protected boolean isDifferenceCalculationFixed() {
        return true;
    }
}
