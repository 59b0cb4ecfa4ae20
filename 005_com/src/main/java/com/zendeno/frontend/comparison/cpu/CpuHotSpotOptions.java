/*
 * Option panel for the CPU hot spot comparison that adds one hot spot control, built for
 * time-based hot spots, to the base comparison options. Each hook calls the superclass first and
 * then extends the result with this control: the recorded comparison parameters, the command-line
 * options, loading saved properties and the rows of the panel. createComponents sets the options
 * field, so it must run before the other hooks, which all use it.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.difference.ComparisonOptionsPanel;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.settings3.ExportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class CpuHotSpotOptions extends ComparisonOptionsPanel {
    public static final String HOT_SPOT_OPTIONS_KEY = "hotSpotOptions";
    private HotSpotOptionsPanel options;

    public CpuHotSpotOptions(CpuHotSpotsComparison comparison) {
        super(comparison);
    }

    @Override
    public void addParameters(ComparisonData comparisonData) {
        super.addParameters(comparisonData);
        // Stored under hotSpotOptions with the same localized label that addOptionRows shows next
        // to the control.
        comparisonData.addEntry(HOT_SPOT_OPTIONS_KEY, FrontendMessages.getMessage("hot.spot.options.label"), this.options.getValue());
    }

    @Override
    public void addConsoleOptions(List<CliOption> list) {
        super.addConsoleOptions(list);
        this.options.addConsoleOptions(list);
    }

    @Override
    public boolean loadFromProperties(Properties properties, ExportFormat format) {
        // Fails fast: when the base options cannot be loaded, the hot spot options are not read at
        // all.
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
        this.options = new HotSpotOptionsPanel(HotSpotType.TIMES, false);
    }

    @Override
    protected void attachListeners() {
        super.attachListeners();
        // Changes in the hot spot control reach this panel's own action handling.
        this.options.addActionListener(this);
    }

    @Override
    protected void addOptionRows(JPanel jPanel) {
        super.addOptionRows(jPanel);
        this.addRow(FrontendMessages.getMessage("hot.spot.options.label"), this.options, jPanel);
    }
}
