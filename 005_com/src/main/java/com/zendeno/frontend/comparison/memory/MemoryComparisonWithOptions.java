/*
 * Memory comparison base that owns one aggregation options object, made by the subclass factory
 * createOptions. The object is built in addSteps before the superclass adds its steps, and the
 * parameter, console-option and property-loading hooks then extend the superclass result with it,
 * so those hooks and the getters expect addSteps to have run.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.MemoryComparison;
import com.zendeno.settings3.ExportFormat;

import java.util.List;
import java.util.Properties;

public abstract class MemoryComparisonWithOptions extends MemoryComparison {
    private AggregationOptions options;

    protected MemoryComparisonWithOptions(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    protected abstract AggregationOptions createOptions();

    @Override
    protected void addSteps(List<ComparisonStep> list) {
        // Created before super.addSteps, so subclasses that add steps after calling this method
        // can already place the options in the list.
        this.options = this.createOptions();
        super.addSteps(list);
    }

    public void setOptionsEnabled(boolean enabled) {
        // Only the liveness setting is switched by this call.
        this.options.setLivenessEnabled(enabled);
    }

    public AggregationOptions getOptions() {
        return this.options;
    }

    @Override
    protected void addParameters(ComparisonData comparisonData) {
        super.addParameters(comparisonData);
        this.options.addParameters(comparisonData);
    }

    @Override
    protected void applyOptions(List<CliOption> list) {
        super.applyOptions(list);
        this.options.addConsoleOptions(list);
    }

    @Override
    public boolean loadParameters(Properties properties, ExportFormat format) {
        // Short-circuits: the options are loaded only when the base parameters load successfully.
        return super.loadParameters(properties, format) && this.options.loadFromProperties(properties, format);
    }
}
