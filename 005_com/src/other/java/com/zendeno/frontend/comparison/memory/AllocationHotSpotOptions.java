/*
 * Aggregation options for the allocation hot spot comparison, extended by one hot spot control
 * built for allocation hot spots. Every hook first runs the superclass version and then adds this
 * control: the parameter recorded under hotSpotOptions, the console options, loading from
 * properties and the row in the panel. createComponents sets the control, so it has to run before
 * the other hooks use it.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.settings3.ExportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class AllocationHotSpotOptions extends AggregationOptions {
    public static final String HOT_SPOT_OPTIONS_KEY = "hotSpotOptions";
    private HotSpotOptionsPanel options;

    public AllocationHotSpotOptions(ComparisonController actions) {
        super(actions);
    }

    @Override
    public void addParameters(ComparisonData comparisonData) {
        super.addParameters(comparisonData);
        // Recorded with the same shared label that createPanel puts next to the control.
        comparisonData.addEntry(HOT_SPOT_OPTIONS_KEY, HotSpotOptionsPanel.LABEL, this.options.getValue());
    }

    @Override
    public void addConsoleOptions(List<CliOption> list) {
        super.addConsoleOptions(list);
        this.options.addConsoleOptions(list);
    }

    @Override
    public boolean loadFromProperties(Properties properties, ExportFormat format) {
        // Fails fast: when the base aggregation options cannot be loaded, the hot spot options are
        // not read.
        if (!super.loadFromProperties(properties, format)) {
            return false;
        }
        if (!this.options.loadFromProperties(properties)) {
            return false;
        }
        return true;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.options = new HotSpotOptionsPanel(HotSpotType.ALLOCATIONS, false);
    }

    @Override
    public JPanel createPanel() {
        JPanel jPanel = super.createPanel();
        // The hot spot row is added after the rows the superclass panel already holds.
        this.addRow(HotSpotOptionsPanel.LABEL, this.options, jPanel);
        return jPanel;
    }
}
