/*
 * Wizard page for choosing which telemetry group of the selected probe is compared. On load, and
 * before validation when nothing is selected, it asks the ProbeTelemetryComparison for the probe's
 * telemetries and fills the group box. putOptions records a zero-based group index taken from the
 * command line when one was parsed, otherwise from the box. getSelectedTelemetries expands the
 * chosen entry into the telemetries it covers.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.agent.probe.structures.Telemetry;
import com.zendeno.frontend.probes.telemetry.ProbeTelemetryView;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.sylanex.gui.tasks.Task;
import com.sylanex.gui.tasks.TaskContext;
import com.welneria.framework.gui.MultiLineLabel;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard view that provides a choice box with all available telemetry groups.
 */
public class TelemetryGroupOption extends ComparisonPage {

    public static final String TELEMETRY_INDEX = "telemetryIndex";
    private static final String OPTION_NAME = TelemetryGroupOption.class.getName();

    private TelemetryGroupComboBox telemetryGroupBox;
    /**
     * A value of -1 means nothing was parsed. Any negative value makes putOptions fall back to the
     * box selection.
     */
    private int telemetryGroupIndex = -1;
    /**
     * Full list from the last load, holding both headers and members. getSelectedTelemetries walks
     * it.
     */
    private List<Telemetry> telemetries;

    public TelemetryGroupOption(ProbeTelemetryComparison comparison) {
        super(comparison, OPTION_NAME);
        initialize();
    }

    @Override
    public void onLoad() {
        loadTelemetries();
        super.onLoad();
    }

    private void loadTelemetries() {
        telemetries = ((ProbeTelemetryComparison)getComparison()).getTelemetries();
        telemetryGroupBox.populate(telemetries);
    }

    public void addDocumentation(List<CliOption> options) {
        options.add(ProbeTelemetryView.TELEMETRY_GROUP_OPTION);
    }

    public boolean parseOptions(Properties properties) {
        String indexText = properties.getProperty("telemetrygroup", null);
        if(indexText != null) {
            try {
                // The command-line value is one-based, so "2" selects index 1.
                telemetryGroupIndex = Integer.parseInt(indexText) - 1;
            } catch(NumberFormatException e) {
                System.err.println("The telemetry group index \"" + indexText + "\" is not a valid numeric index");
                return false;
            }
        } else {
            // Without a value, the first group is used.
            telemetryGroupIndex = 0;
        }
        return true;
    }

    public void putOptions(ComparisonInfo info) {
        // The box index counts listed entries, meaning headers plus any leading ungrouped
        // telemetries, not positions in the full telemetry list.
        int index = telemetryGroupIndex >= 0 ? telemetryGroupIndex : telemetryGroupBox.getSelectedIndex();
        info.getEntries().put(TELEMETRY_INDEX, new ComparisonEntry(null, index));
    }

    @Override
    protected Task createValidator() {
        // Loads on demand when the box has no selection, so validation sees the current probe's
        // groups.
        if(telemetryGroupBox.getSelectedTelemetry() == null) {
            loadTelemetries();
        }
        // When isLimited is true, no validation task is returned.
        if(!isLimited()) {
            return new Task(getName()) {
                @Override
                public boolean execute(TaskContext context) {
                    // The check runs later as a task. If nothing is selected it fails with a
                    // message and moves focus to the box.
                    if (!telemetryGroupBox.hasSelection()) {
                        setErrorMessage("Please select a telemetry group.");
                        setFocusComponent(telemetryGroupBox);
                        return false;
                    }
                    return true;
                }
            };
        }
        return null;
    }

    @Override
    public String getLabel() {
        return "Telemetry group";
    }

    @Override
    protected String getPrompt() {
        return "Choose the telemetry group";
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        telemetryGroupBox = new TelemetryGroupComboBox();
    }

    @Override
    public JPanel createPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
        panel.add(new MultiLineLabel("Probes can offer more than one group of related telemetries. Please select which telemetry group should be compared:"), "spanx, growx");
        panel.add(new JLabel("Telemetry group:"));
        panel.add(telemetryGroupBox, "growx");
        return panel;
    }

    /**
     * A selected group entry stands for the entries that follow it up to the next group entry,
     * any other selected entry stands for itself.
     */
    public List<Telemetry> getSelectedTelemetries() {
        List<Telemetry> telemetriesForGroup = new ArrayList<Telemetry>();
        Telemetry selectedTelemetry = telemetryGroupBox.getSelectedTelemetry();
        boolean foundGroup = false;
        // Matches by identity, which works because populate adds the same objects held in
        // telemetries. For levels [0 A, 1 B, 1 C, 0 D], selecting A gives [B, C] without the
        // header itself, a leading level-1 entry X gives [X], and no selection gives an empty
        // list.
        for (Telemetry telemetry : telemetries) {
            boolean isGroup = telemetry.getLevel() == 0;
            if(foundGroup && isGroup) {
                break;
            }
            if(foundGroup || selectedTelemetry != telemetry) {
                if(foundGroup) {
                    telemetriesForGroup.add(telemetry);
                }
                continue;
            }
            foundGroup = true;
            if(!isGroup) {
                telemetriesForGroup.add(telemetry);
                break;
            }
        }
        return telemetriesForGroup;
    }
}
