/*
 * Gives the probe hot spot comparison the call-time options page with the aggregation control
 * hidden.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.zendeno.frontend.comparison.threads.CallTimeComparisonPage;

public class ProbeHotSpotSelector extends CallTimeComparisonPage {
    public ProbeHotSpotSelector(ProbeHotSpotComparison comparison) {
        super(comparison);
    }

    @Override
    protected boolean isAggregationVisible() {
        return false;
    }
}
