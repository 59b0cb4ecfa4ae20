/*
 * Wizard step for choosing a telemetry group of the probe selected in TelemetryComparison. prepare
 * reloads the combo from getProbeTelemetries each time the step is prepared.
 * getSelectedGroupTelemetries returns the entries of the chosen group for the measurement step.
 * The group index written under telemetryIndexKey comes from the properties when readSettings has
 * run, and otherwise from the combo. The validation action refills an empty combo on the Swing
 * thread and fails when nothing is selected.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HeaderLabel;
import com.welneria.framework.wizard.WizardAction;
import com.welneria.framework.wizard.WizardPage;
import com.zendeno.agent.probe.structures.TelemetryInfo;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.ParameterGroup;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.probe.telemetry.TelemetryView;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryGroupPanel extends ComparisonStep  {

    public static final String telemetryIndexKey = "telemetryIndex";

    private static final String className = TelemetryGroupPanel.class.getName();

    private TelemetryGroupComboBox groupComboBox;
    /**
     * -1 means no index was read from properties, so writeSettings falls back to the combo.
     */
    private int groupIndex = -1;
    /**
     * The list most recently fetched from the owner; it is null until refreshTelemetries runs, and
     * getSelectedGroupTelemetries iterates it.
     */
    private List<TelemetryInfo> telemetries;

    public TelemetryGroupPanel(TelemetryComparison owner) {
        super(owner, className);
        build();
    }

    @Override
    public void prepare()
    {
        // The combo is refilled before the base prepare, so it reflects the probe chosen in the
        // earlier step.
        refreshTelemetries();
        super.prepare();
    }

    private void refreshTelemetries()
    {
         telemetries = ((TelemetryComparison)getComparison()).getProbeTelemetries();
        groupComboBox.populate(telemetries);
    }
    
    public void addCommandOptions(List<ConsoleOption> args) {
        args.add(TelemetryView.GROUP_SELECTION);
    }

    public boolean readSettings(Properties properties) {
        String option = properties.getProperty("telemetrygroup", null);
        if (option != null) {
            try {
                // The property is 1-based, so "3" becomes index 2.
                groupIndex = Integer.parseInt(option) - 1;
            } catch (NumberFormatException e) {
                // A non-numeric value prints an error and makes reading the settings fail.
                System.err.println("The telemetry group index \"" + option + "\" is not a valid numeric index");
                return false;
            }
        } else
            groupIndex = 0;
        return true;
    }

    public void writeSettings(ParameterGroup groupBuilder) {
        int groupIndex;
        // A stored index takes precedence over the combo.
        if (this.groupIndex >= 0)
            groupIndex = this.groupIndex;
        else
            groupIndex = groupComboBox.getSelectedIndex();
        // The index counts combo positions, leading non-header entries included, and it is -1 when
        // nothing is selected.
        groupBuilder.addEntry(telemetryIndexKey, null, groupIndex);
    }

    @Override
    protected WizardAction createAction() {
        // A validating action is created only when hasPermission returns false.
        if (!hasPermission()) {
            return new WizardAction(getName()) {
                @Override
                public boolean execute(WizardPage currentPage) {
                    // The combo is checked and refilled on the event dispatch thread, and the call
                    // waits until that finishes.
                    SwingLafUtils.runAndWait(() -> {
                        if (groupComboBox.getSelectedTelemetryGroup() == null)
                            refreshTelemetries();
                    });
                    // The selection is checked after the possible refill, so a refill that finds
                    // no groups still fails.
                    if (!groupComboBox.hasSelection()) {
                        setErrorMessage(SnapshotMessages.getString("select.telemetry.group.alert"));
                        focusOn(groupComboBox);
                        return false;
                    }
                    return true;
                }
            };
        }
        return null;
    }

    @Override
    public String getStepTitle() {
        return SnapshotMessages.getString("telemetry.group.index.label");
    }

    @Override
    protected String getTitle() {
        return SnapshotMessages.getString("choose.telemetry.group.label");
    }

    @Override
    protected void initialize() {
        super.initialize();

        groupComboBox = new TelemetryGroupComboBox();
    }

    @Override
    public JPanel createPanel() {
        JPanel mainPanel = new JPanel(
                new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));

        mainPanel.add(new HeaderLabel(
                        SnapshotMessages.getString("comparison.probe.telemetry.group.label")), "spanx, growx");

        mainPanel.add(new JLabel(
                SnapshotMessages.getString("telemetry.group.label")));
        mainPanel.add(groupComboBox, "growx");

        return mainPanel;
    }

    /**
     * The selected item is found by reference. A selected header yields the entries after it, up
     * to the next header. A selected non-header yields only itself. For example, [x, G1, a, b, G2,
     * c] with G1 selected gives [a, b], and with x selected gives [x]. With nothing selected the
     * result is empty.
     */
    public List<TelemetryInfo> getSelectedGroupTelemetries()
    {
        List<TelemetryInfo> result = new ArrayList<TelemetryInfo>();
    
        TelemetryInfo selected = groupComboBox.getSelectedTelemetryGroup();
    
        boolean seenSelected = false;
    
        for (TelemetryInfo item : telemetries) {
            boolean isHeader = item.getType() == 0;
    
            // The next header ends the chosen group.
            if (seenSelected && isHeader)
                break;
    
            if (!seenSelected && selected == item) {
                seenSelected = true;
                if (!isHeader) {
                    result.add(item);
                    break;
                }
            } else if (seenSelected)
                result.add(item);
        }
    
        return result;
    }

}
