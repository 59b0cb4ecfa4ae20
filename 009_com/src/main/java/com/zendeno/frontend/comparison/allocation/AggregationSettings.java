/*
 * Provides the wizard step where the user picks an aggregation level and a liveness mode for a
 * comparison. It carries both choices into command parameters, command-line options and loaded
 * properties. The other methods use the two combo boxes created in initComponents, so that method
 * must run before them. createPanel lays the combos out under the header text. setLivenessEnabled
 * can switch the liveness choice off, which also drops it from the parameters. Subclasses change
 * the behaviour through isLivenessVisible and getLivenessOption.
 */
package com.zendeno.frontend.comparison.allocation;

import com.welneria.framework.gui.TextLabel;
import com.zendeno.cli.CliOption;
import com.zendeno.config.comparison.ComparisonConfig;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.CommandParameters;
import com.zendeno.frontend.comparison.ComparisonCategory;
import com.zendeno.frontend.comparison.wizard.SettingsStep;
import com.zendeno.frontend.stacktrace.AggregationComboBox;
import com.zendeno.frontend.stacktrace.ExportableView;
import com.zendeno.frontend.liveness.LivenessChooser;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * The settings step for the aggregation level and the liveness mode.
 */
public class AggregationSettings extends SettingsStep {

    /**
     * Parameter key for the liveness mode. It differs from the property key "liveness" that
     * loadProperties reads.
     */
    public final static String LIVENESS_KEY = "livenessMode";

    private AggregationComboBox aggregationCombo;
    private LivenessChooser livenessCombo;

    /**
     * Starts true, so the liveness parameter is emitted until setLivenessEnabled(false) is called.
     */
    private boolean livenessEnabled = true;

    public AggregationSettings(ComparisonCategory comparisonCategory) {
        super(comparisonCategory);
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // The visibility flag is read only here, when the combo is built, so a subclass override
        // decides it once for the life of this step.
        aggregationCombo = new AggregationComboBox(isLivenessVisible());
        livenessCombo = new LivenessChooser();
    }

    public void setLivenessMode(LivenessMode livenessMode) {
        livenessCombo.setSelectedItem(livenessMode);
    }

    public void setLivenessEnabled(boolean livenessEnabled) {
        this.livenessEnabled = livenessEnabled;
        // Goes through the getter, so a subclass that overrides getLivenessCombo gets its own
        // chooser enabled or disabled.
        LivenessChooser chooser = getLivenessCombo();
        chooser.setEnabled(livenessEnabled);
        if (!livenessEnabled) {
            // On disabling, the chooser falls back to its first entry rather than keeping whatever
            // mode was last picked.
            chooser.setSelectedIndex(0);
        }
    }

    @Override
    public void addParameters(CommandParameters parameters) {
        // The aggregation level is always added. The liveness mode is added only while enabled, so
        // a disabled step yields one parameter instead of two.
        parameters.addParameter("aggregation",
            SnapshotMessages.getString("aggregation.parameter.label"), aggregationCombo.getLevel());
        if (livenessEnabled) {
            parameters.addParameter(LIVENESS_KEY,
                CoreMessages.getString("liveness.mode.parameter.label"), livenessCombo.getMode());
        }
    }

    protected LivenessChooser getLivenessCombo() {
        return livenessCombo;
    }

    @Override
    public JPanel createPanel() {
        final JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]"));

        panel.add(new TextLabel(headerText), "growx, spanx");

        addLabeledRow(FrontendMessages.getMessage("aggregation.level.parameter.label"), aggregationCombo, panel);
        // The liveness row is laid out even when liveness is disabled; it then just shows as a
        // disabled control.
        addLabeledRow(CoreMessages.getString("liveness.mode.parameter.label"), livenessCombo, panel);

        return panel;
    }

    @Override
    public void addCommandOptions(List<CliOption> options) {
        super.addCommandOptions(options);
        // Uses the overridable getter so a subclass can offer a different liveness option under
        // the same step.
        options.add(getLivenessOption());
        options.add(ExportableView.AGGREGATION_OPTION);
    }

    protected CliOption getLivenessOption() {
        return ExportableView.LIVENESS_OPTION;
    }

    @Override
    public boolean loadProperties(Properties properties, ComparisonConfig config) {
        // The parent's properties are applied first, and a failure there returns before either
        // combo is touched.
        if (!super.loadProperties(properties, config)) {
            return false;
        }

        final String aggregationName = properties.getProperty("aggregation", null);
        final AggregationLevel nameFormat = AggregationLevel.fromKey(aggregationName);
        // A missing "aggregation" property passes null to fromKey. Whenever no level is found, the
        // message prints the raw name and loading stops with false.
        if (nameFormat == null) {
            System.err.println("Could not find aggregation level with name \"" + aggregationName + "\"");
            return false;
        }
        aggregationCombo.setSelectedItem(nameFormat);

        // Liveness is read and required even when setLivenessEnabled(false) was called, so a
        // missing or unknown "liveness" value still fails the load.
        final String livenessName = properties.getProperty("liveness", null);
        final LivenessMode livenessMode = LivenessMode.fromName(livenessName);
        if (livenessMode == null) {
            System.err.println("Could not find liveness mode with name \"" + livenessName + "\"");
            return false;
        }
        livenessCombo.setSelectedItem(livenessMode);

        return true;
    }

    /**
     * Passed to the aggregation combo box when it is created.
     * Subclasses may override this to return false.
     *
     * @return true by default
     */
    protected boolean isLivenessVisible() {
        return true;
    }
}
