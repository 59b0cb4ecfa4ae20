/*
 * Builds the options page of a memory comparison step, which holds an aggregation-level combo and
 * a liveness-mode combo. initComponents creates both combos, createPanel lays them out and
 * addParameters writes their selections. In console mode, loadProperties first lets the superclass
 * load its own values, then fills both combos from the "aggregation" and "liveness" properties,
 * and stops at the first name that does not resolve. The livenessEnabled flag is shared by
 * setLivenessEnabled and addParameters, so the liveness parameter reaches the writer only while
 * the combo is enabled. Subclasses change the behaviour through the supportsLiveness and
 * getLivenessOption hooks.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.backend.console.ConsoleInput;
import com.zendeno.cli.CliOption;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.request.LivenessType;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.comparison.view.ParameterWriter;
import com.zendeno.frontend.comparison.ParameterPage;
import com.zendeno.frontend.comparison.WizardStep;
import com.zendeno.frontend.display.base.AggregationCombo;
import com.zendeno.frontend.display.base.ExportView;
import com.zendeno.frontend.display.base.liveness.LivenessCombo;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparisonOptions extends ParameterPage {
    /**
     * Public key under which addParameters writes the selected liveness mode.
     */
    public static final String LIVENESS_MODE_PARAM = "livenessMode";

    private AggregationCombo aggregationCombo;
    private LivenessCombo livenessCombo;
    /**
     * Starts true, so the page writes the liveness parameter until setLivenessEnabled(false) is
     * called.
     */
    private boolean livenessEnabled = true;

    public ComparisonOptions(WizardStep wizard) {
        super(wizard);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // The flag comes from the overridable supportsLiveness hook, so a subclass decides it
        // before the combo exists; NoLivenessOptions passes false here.
        aggregationCombo = new AggregationCombo(supportsLiveness());
        livenessCombo = new LivenessCombo();
    }

    public void selectLivenessMode(LivenessType mode) {
        livenessCombo.setSelectedItem(mode);
    }

    public void setLivenessEnabled(boolean livenessEnabled) {
        this.livenessEnabled = livenessEnabled;
        // Goes through the getter rather than the field, so a subclass that overrides
        // getLivenessCombo is the one that gets updated.
        LivenessCombo livenessCombo = getLivenessCombo();
        livenessCombo.setEnabled(livenessEnabled);
        if (!livenessEnabled) {
            // Disabling also resets the combo to its first entry, so the page does not keep
            // showing a mode that is no longer written out.
            livenessCombo.setSelectedIndex(0);
        }
    }

    @Override
    public void addParameters(ParameterWriter parameterWriter) {
        parameterWriter.addParameter("aggregation",
                FrontendMessages.getMessage("aggregation.parameter.label"), aggregationCombo.getSelectedValue());
        // While liveness is disabled, only the aggregation parameter is written and the liveness
        // combo's selection is ignored.
        if (livenessEnabled) {
            parameterWriter.addParameter(LIVENESS_MODE_PARAM,
                    CoreMessages.getString("liveness.mode.parameter.label"), livenessCombo.getSelectedValue());
        }
    }

    protected LivenessCombo getLivenessCombo() {
        return livenessCombo;
    }

    @Override
    public JPanel createPanel() {
        JPanel contentPanel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]"));

        contentPanel.add(new MultiLineLabel(HEADER), "growx, spanx");

        addRow(FrontendMessages.getMessage("aggregation.level.parameter.label"), aggregationCombo, contentPanel);
        addRow(CoreMessages.getString("liveness.mode.parameter.label"), livenessCombo, contentPanel);

        return contentPanel;
    }

    @Override
    public void addConsoleOptions(List<CliOption> consoleOptions) {
        super.addConsoleOptions(consoleOptions);
        // The first option comes from the overridable getLivenessOption, which here returns
        // ExportView.AGGREGATION_OPTION; the liveness option is added in every case.
        consoleOptions.add(getLivenessOption());
        consoleOptions.add(ExportView.LIVENESS_OPTION);
    }

    protected CliOption getLivenessOption() {
        return ExportView.AGGREGATION_OPTION;
    }

    @Override
    public boolean loadProperties(Properties properties, ConsoleInput console) {
        // The superclass is loaded first, and if it fails neither combo is touched.
        if (!super.loadProperties(properties, console)) {
            return false;
        }
        String aggregation = properties.getProperty("aggregation", null);
        // When the lookup yields null, the raw property value is printed to standard error and
        // false ends the load, leaving the liveness combo unchanged.
        AggregationLevel aggregationLevel = AggregationLevel.fromXmlValue(aggregation);
        if (aggregationLevel == null) {
            System.err.println("Could not find aggregation level with name \"" + aggregation + "\"");
            return false;
        }
        aggregationCombo.setSelectedItem(aggregationLevel);

        String liveness = properties.getProperty("liveness", null);
        LivenessType livenessType = LivenessType.forName(liveness);
        if (livenessType == null) {
            System.err.println("Could not find liveness mode with name \"" + liveness + "\"");
            return false;
        }
        // Reached only when both names resolved, so a true result means both combos were set from
        // the properties.
        livenessCombo.setSelectedItem(livenessType);
        return true;
    }

    /**
     * Default hook value, read when initComponents builds the aggregation combo.
     */
    protected boolean supportsLiveness() {
        return true;
    }
}
