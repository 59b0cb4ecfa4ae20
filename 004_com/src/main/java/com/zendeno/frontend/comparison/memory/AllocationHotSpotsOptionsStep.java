/*
 * Memory options step for allocation hot spots that adds a hot-spot options panel of the
 * allocation type to the inherited options. It reports the panel summary as a parameter and adds
 * the panel's command options to the CLI list. It also loads the panel from properties during
 * validation, after the inherited checks pass, and appends it as a labeled row to the panel the
 * superclass builds. initComponents creates the panel, so it must run before any of these.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.comparison.parameter.ParameterWriter;
import com.zendeno.frontend.comparison.WizardStep;
import com.zendeno.frontend.calltree2.HotSpotOptionsPanel;
import com.zendeno.frontend.calltree2.HotSpotType;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class AllocationHotSpotsOptionsStep extends MemoryOptionsStep {
    public static final String HOT_SPOT_OPTIONS_KEY = "hotSpotOptions";
    private HotSpotOptionsPanel options;

    public AllocationHotSpotsOptionsStep(WizardStep session) {
        super(session);
    }

    @Override
    public void addParameters(ParameterWriter writer) {
        super.addParameters(writer);

        // Uses the panel's shared label constant rather than a message lookup.
        writer.addParameter(HOT_SPOT_OPTIONS_KEY, HotSpotOptionsPanel.HOT_SPOT_OPTIONS_LABEL, options.getSummary());
    }

    @Override
    public void applyArguments(List<CliOption> list) {
        super.applyArguments(list);
        options.addCommandOptions(list);
    }

    @Override
    public boolean isValid(Properties prefs, ConsoleInput input) {
        if (!super.isValid(prefs, input)) {
            return false;
        }

        if (!options.loadProperties(prefs)) {
            return false;
        }

        return true;
    }

    @Override
    public JPanel createPanel() {
        JPanel result = super.createPanel();
        addLabeledComponent(HotSpotOptionsPanel.HOT_SPOT_OPTIONS_LABEL, options, result);
        return result;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        options = new HotSpotOptionsPanel(HotSpotType.ALLOCATIONS, false);
    }
}
