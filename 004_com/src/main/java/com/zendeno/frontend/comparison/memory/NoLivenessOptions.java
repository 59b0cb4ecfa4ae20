/*
 * Variant of the comparison options that builds its aggregation combo without liveness support and
 * offers the aggregation-without-methods console option in place of the plain aggregation option.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison.WizardStep;
import com.zendeno.frontend.display.base.ExportView;

public class NoLivenessOptions extends ComparisonOptions {
    public NoLivenessOptions(WizardStep wizard) {
        super(wizard);
    }

    @Override
    protected boolean supportsLiveness() {
        return false;
    }

    @Override
    protected CliOption getLivenessOption() {
        return ExportView.AGGREGATION_NO_METHODS_OPTION;
    }
}
