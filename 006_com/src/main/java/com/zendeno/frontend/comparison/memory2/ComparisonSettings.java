/*
 * Shows an aggregation level and a liveness mode, then turns the chosen values into comparison
 * entries or fills them in from command-line style properties. initialize() creates both combo
 * boxes before createContent() lays them out. compare() reads the boxes and writes labelled
 * ComparisonEntry values into the ComparisonData. validateParameters() takes the other direction:
 * it parses the properties, selects the matching items in the boxes and rejects unknown names.
 * setLivenessEnabled() controls whether compare() writes the liveness entry at all.
 */
package com.zendeno.frontend.comparison.memory2;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.comm.command.LivenessMode;
import com.zendeno.frontend.export.AggregationComboBox;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.history.combo.ModeComboBox;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.comparison2.ViewParametersPage;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ComparisonSettings extends ViewParametersPage {
    /**
     * This is the key compare() uses for the liveness entry in ComparisonData. The property that
     * validateParameters() reads is named "liveness", not this value.
     */
    public final static String LIVENESS_TYPE_KEY = "livenessType";

    private AggregationComboBox aggregationBox;
    private ModeComboBox livenessBox;
    /**
     * Starts as true, so the liveness entry is written unless setLivenessEnabled(false) has been
     * called.
     */
    private boolean livenessEnabled = true;

    public ComparisonSettings(Comparison comparison) {
        super(comparison);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // The result of the supportsLiveness() hook is fixed into the aggregation box at this
        // point, so an override only takes effect when it is in place before initialize() runs.
        aggregationBox = new AggregationComboBox(supportsLiveness());
        livenessBox = new ModeComboBox();
    }

    public void setLivenessMode(LivenessMode mode) {
        livenessBox.setSelectedItem(mode);
    }

    /**
     * Goes through getLivenessBox() rather than the field, so a subclass that overrides the getter
     * controls which box is enabled.
     */
    public void setLivenessEnabled(boolean livenessEnabled) {
        this.livenessEnabled = livenessEnabled;
        ModeComboBox livenessBox = getLivenessBox();
        livenessBox.setEnabled(livenessEnabled);
        // Disabling the box resets it to its first entry, and compare() then leaves the liveness
        // entry out entirely. Enabling it again keeps whatever is selected at that point.
        if (!livenessEnabled) {
            livenessBox.setSelectedIndex(0);
        }
    }

    @Override
    public void compare(ComparisonData cd) {
        cd.getEntries().put("aggregationLevel", new ComparisonEntry("Aggregation", aggregationBox.getSelectedLevel()));
        // The aggregation entry is always written. The liveness entry is written only while
        // liveness is enabled, which lets a caller use the "livenessType" key being absent as a
        // signal.
        if (livenessEnabled) {
            cd.getEntries().put("livenessType", new ComparisonEntry("Liveness type", livenessBox.getMode()));
        }
    }

    /**
     * Used by setLivenessEnabled(), and subclasses can override it to substitute a different box.
     */
    protected ModeComboBox getLivenessBox() {
        return livenessBox;
    }

    @Override
    public JPanel createContent() {
        // Two columns with the second one growing: the introductory label spans both, and each
        // addRow call places a caption next to its combo box.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]"));

        panel.add(new WrappingTextLabel("Please specify the following parameters that are necessary in order to calculate the snapshot comparison:\n"), "growx, spanx");

        addRow("Aggregation level", aggregationBox, panel);
        addRow("Liveness mode", livenessBox, panel);

        return panel;
    }

    /**
     * The superclass entries come first, then the liveness export option.
     */
    @Override
    public void addExtraPages(List list) {
        super.addExtraPages(list);
        list.add(ExportView.LIVENESS_OPTION);
    }

    /**
     * Each step returns as soon as it fails, so later boxes keep their earlier selection. For
     * example, a valid "aggregation" with an unknown "liveness" selects the aggregation level but
     * leaves the liveness box unchanged, and the method returns false.
     */
    @Override
    public boolean validateParameters(Properties properties, ReportFormat format) {
        if (!super.validateParameters(properties, format)) {
            return false;
        }

        // The "aggregation" property is looked up through GroupingType.fromKey. An unmatched name
        // gives null, prints an error and returns false.
        String levelName = properties.getProperty("aggregation", null);
        GroupingType level = GroupingType.fromKey(levelName);
        if (level == null) {
            System.err.println("Cound not find aggregation level with name \"" + levelName + "\"");
            return false;
        }

        aggregationBox.setSelectedItem(level);

        // The "liveness" property is matched by label through LivenessMode.fromLabel, and it is
        // parsed whether or not liveness is currently enabled.
        String livenessTypeName = properties.getProperty("liveness", null);
        LivenessMode mode = LivenessMode.fromLabel(livenessTypeName);
        if (mode == null) {
            System.err.println("Cound not find liveness mode with name \"" + livenessTypeName + "\"");
            return false;
        }

        livenessBox.setSelectedItem(mode);

        return true;
    }

    /**
     * A hook that subclasses override. It is read only when the aggregation combo box is created.
     */
    protected boolean supportsLiveness() {
        return true;
    }
}
