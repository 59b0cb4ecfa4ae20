/*
 * Aggregation page used by the objects comparison. It builds the aggregation selector with
 * liveness off by default and also advertises the liveness option for the command line.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.comparison.wizard.Comparison;

import java.util.List;

public class AllocationOptionsComparison extends AggregationComparison {

    public AllocationOptionsComparison(Comparison parent) {
        super(parent);
    }

    @Override
    protected boolean isLivenessEnabledByDefault() {
        return false;
    }

    @Override
    public void addColumns(List<CliOption> options) {
        super.addColumns(options);
        options.add(SelectionView.LIVENESS);
    }

}
