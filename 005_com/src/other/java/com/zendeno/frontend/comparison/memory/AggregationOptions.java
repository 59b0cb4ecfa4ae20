/*
 * Options panel for memory comparisons that lets the user pick an aggregation level and a liveness
 * mode. It moves these two choices between the UI, the comparison parameters, the command line
 * options and saved properties. initialize creates both combos, so it has to run before any
 * setter, createPanel or loadFromProperties uses them. The livenessEnabled flag controls whether
 * addParameters records the liveness mode. Two protected hooks let subclasses change liveness
 * support and the liveness command line option.
 */
package com.zendeno.frontend.comparison.memory;

import com.welneria.framework.gui.MessageLabel;
import com.zendeno.cli.CliOption;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.messages.LivenessMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.snapshots.comparison.ComparisonOptions;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.d.display.AggregationLevelComboBox;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.ui.display.liveness.LivenessComboBox;
import com.zendeno.settings3.ExportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class AggregationOptions extends ComparisonOptions {
    public static final String livenessModeKey = "livenessMode";
    private AggregationLevelComboBox aggregationCombo;
    private LivenessComboBox livenessCombo;
    /**
     * Starts as true, so the liveness mode goes into the parameters until
     * setLivenessEnabled(false) is called.
     */
    private boolean livenessEnabled = true;

    public AggregationOptions(ComparisonController owner) {
        super(owner);
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The aggregation combo learns whether liveness is supported from the overridable
        // supportsLiveness hook.
        aggregationCombo = new AggregationLevelComboBox(supportsLiveness());
        livenessCombo = new LivenessComboBox();
    }

    public void setLivenessMode(LivenessMode livenessMode) {
        livenessCombo.setSelectedItem(livenessMode);
    }

    public void setLivenessEnabled(boolean livenessEnabled) {
        this.livenessEnabled = livenessEnabled;
        LivenessComboBox combo = getLivenessCombo();
        combo.setEnabled(livenessEnabled);
        // When liveness is disabled, the combo is reset to its first entry so that an earlier mode
        // does not stay selected behind the disabled control.
        if (!livenessEnabled) {
            combo.setSelectedIndex(0);
        }
    }

    @Override
    public void addParameters(ComparisonData data) {
        data.addEntry("aggregation", SnapshotMessages.getString("aggregation.parameter.label"),
                aggregationCombo.getSelectedLevel());
        // With liveness disabled, the liveness entry is left out entirely rather than written with
        // a default value.
        if (livenessEnabled) {
            data.addEntry(livenessModeKey, com.zendeno.core.CoreMessages.getString("liveness.mode.parameter.label"),
                    livenessCombo.getSelectedMode());
        }
    }

    protected LivenessComboBox getLivenessCombo() {
        return livenessCombo;
    }

    @Override
    public JPanel createPanel() {
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]"));
        p.add(new MessageLabel(description), "growx, spanx");
        addOptionRow(FrontendMessages.getMessage("aggregation.level.parameter.label"), aggregationCombo, p);
        addOptionRow(com.zendeno.core.CoreMessages.getString("liveness.mode.parameter.label"), livenessCombo, p);
        return p;
    }

    @Override
    public void addConsoleOptions(List<CliOption> list) {
        super.addConsoleOptions(list);
        // The liveness option comes from a hook so a subclass can supply its own option, while the
        // aggregation option is shared by all.
        list.add(getLivenessOption());
        list.add(BasePanel.AGGREGATION_OPTION);
    }

    protected CliOption getLivenessOption() {
        return BasePanel.LIVENESS_MODE_OPTION;
    }

    @Override
    public boolean loadFromProperties(Properties p, ExportFormat exportFormat) {
        // If the base load fails, this returns before either combo is touched.
        if (!super.loadFromProperties(p, exportFormat)) {
            return false;
        }

        String aggregationKey = p.getProperty("aggregation", null);
        AggregationLevel level = AggregationLevel.fromKey(aggregationKey);
        // A missing aggregation property passes a null key. When fromKey returns null, the error
        // goes to standard error and loading fails before liveness is read.
        if (level == null) {
            System.err.println("Could not find aggregation level with name \"" + aggregationKey + "\"");
            return false;
        }
        aggregationCombo.setSelectedItem(level);

        // Read from the key "liveness", which is not the same as livenessModeKey used for
        // comparison parameters.
        String livenessName = p.getProperty("liveness",
                null);
        LivenessMode livenessMode = LivenessMode.fromValue(livenessName);
        // A valid liveness mode is required here even when livenessEnabled is false. An unknown or
        // missing name fails the whole load after the aggregation level has already been applied.
        if (livenessMode == null) {
            System.err.println("Could not find liveness mode with name \"" + livenessName + "\"");
            return false;
        }
        livenessCombo.setSelectedItem(livenessMode);

        return true;
    }

    protected boolean supportsLiveness() {
        return true;
    }
}
