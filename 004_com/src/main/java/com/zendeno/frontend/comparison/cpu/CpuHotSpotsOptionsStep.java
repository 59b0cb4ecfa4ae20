/*
 * Options step for the CPU hot-spot comparison that adds a hot-spot options panel of the times
 * type to the inherited comparison options. Each override calls the superclass first and then
 * extends the result with the panel: its summary becomes a parameter, its command options join the
 * CLI list, it loads properties during validation, and it gets a labeled row in the layout. The
 * panel is created in initComponents, so every other method relies on that having run first.
 */
package com.zendeno.frontend.comparison.cpu;

import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.wizard.base.ComparisonOptionsStep;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree2.HotSpotType;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class CpuHotSpotsOptionsStep extends ComparisonOptionsStep {
    public static final String HOT_SPOT_OPTIONS_KEY = "hotSpotOptions";
    private HotSpotOptionsPanel options;

    public CpuHotSpotsOptionsStep(HotSpotsComparison session) {
        super(session);
    }

    @Override
    public void addParameters(ParameterWriter writer) {
        super.addParameters(writer);
        writer.addParameter(HOT_SPOT_OPTIONS_KEY, FrontendMessages.getMessage("hot.spot.options.label"), options.getSummary());
    }

    @Override
    public void applyArguments(List<CliOption> list) {
        super.applyArguments(list);
        options.addCommandOptions(list);
    }

    @Override
    public boolean isValid(Properties p, ConsoleInput input) {
        // Validation stops at the first failure, so the panel reads properties only after the
        // inherited checks pass.
        if (!super.isValid(p, input)) {
            return false;
        }

        if (!options.loadProperties(p)) {
            return false;
        }

        return true;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        options = new HotSpotOptionsPanel(HotSpotType.TIMES, false);
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        options.addActionListener(this);
    }

    @Override
    protected void layoutPanel(JPanel panel) {
        super.layoutPanel(panel);
        addLabeledComponent(FrontendMessages.getMessage("hot.spot.options.label"), options, panel);
    }
}
