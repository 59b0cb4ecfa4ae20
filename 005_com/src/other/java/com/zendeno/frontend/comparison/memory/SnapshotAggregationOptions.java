/*
 * Aggregation options variant that reports no liveness support, which AggregationOptions passes to
 * its aggregation combo, and supplies the snapshot liveness command line option in place of the
 * default one.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.d.display.BasePanel;

public class SnapshotAggregationOptions extends AggregationOptions {
    public SnapshotAggregationOptions(ComparisonController owner) {
        super(owner);
    }

    @Override
    protected boolean supportsLiveness() {
        return false;
    }

    @Override
    protected CliOption getLivenessOption() {
        return BasePanel.SNAPSHOT_LIVENESS_MODE_OPTION;
    }
}
