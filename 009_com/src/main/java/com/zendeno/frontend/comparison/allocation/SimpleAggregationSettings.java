/*
 * Variant of the aggregation step that tells the aggregation combo to hide liveness and offers the
 * simpler liveness command-line option; everything else comes from AggregationSettings.
 */
package com.zendeno.frontend.comparison.allocation;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison.ComparisonCategory;
import com.zendeno.frontend.stacktrace.ExportableView;

/** The more simple variant of the {@link AggregationSettings}. */
public class SimpleAggregationSettings extends AggregationSettings {

    public SimpleAggregationSettings(ComparisonCategory comparisonCategory) {
        super(comparisonCategory);
    }

    @Override
    protected boolean isLivenessVisible() {
        return false;
    }

    @Override
    protected CliOption getLivenessOption() {
        return ExportableView.SIMPLE_LIVENESS_OPTION;
    }
}
