/*
 * Wizard page for picking the probe to compare, either a built-in probe type or a custom probe
 * found in the snapshots. Two radio buttons each enable their own combo box. Choosing custom
 * before the snapshots are analyzed asks for confirmation, schedules the comparison's analysis on
 * the wizard, and afterwards enables the custom button only if probes turned up. Owning
 * comparisons fill the custom list through setProbes and removeProbes, then call putOptions to
 * write the probe's display name and class name into the comparison info; a probeid given on the
 * command line overrides both boxes.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.core.model.PayloadEntry;
import com.zendeno.core.analysis.AnalysisException;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.wizard.ComparisonWizard;
import com.zendeno.frontend.comparison.wizard.WizardTask;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.window.options.probes.ProbeTypeComboBox;
import com.zendeno.frontend.views.ViewOptions;
import com.zendeno.model.ProbeType;
import com.sylanex.gui.tasks.TaskContext;
import com.sylanex.gui.widgets.ConfirmOption;
import com.welneria.framework.gui.MultiLineLabel;
import com.sylanex.gui.widgets.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Selects the probe that is to be compared.
 */
public class ProbeSelectionOption extends ComparisonPage {

    /**
     * Keys in the ComparisonInfo entries: PROBE_KEY holds the display name and PROBE_META_DATA_KEY
     * holds the class name.
     */
    public static final String PROBE_KEY = "probe";
    public static final String PROBE_META_DATA_KEY = "probeMetaData";
    private static final String OPTION_NAME = ProbeSelectionOption.class.getName();

    private RadioButtonGroup<ProbeSourceType> sourceToggles;
    private ProbeTypeComboBox builtInProbeBox;
    private ProbeComboBox customProbeBox;
    /**
     * Set only by parseOptions. When it is non-null, putOptions ignores the selection made in the
     * boxes.
     */
    private String probeId;
    /**
     * Becomes true once setProbes receives a non-null list, which means the snapshots have been
     * scanned for probes.
     */
    private boolean analyzed = false;
    /**
     * The last accepted radio button, reselected when the user cancels the analysis prompt.
     */
    private JRadioButton selectedButton;

    public ProbeSelectionOption(Comparison comparison) {
        super(comparison, OPTION_NAME);
        initialize();
    }

    public boolean isCustomSelected() {
        return sourceToggles.isSelected(ProbeSourceType.CUSTOM);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Radio-button events are handled here. Everything else, including events from the custom
        // combo box, goes to the page's default handling.
        if(sourceToggles.containsButton(source)) {
            ProbeSourceType selectedType = sourceToggles.getValue(source);
            // Prompts only while no probe list has arrived. After setProbes has marked the
            // snapshots analyzed, switching to custom happens at once.
            if(selectedType == ProbeSourceType.CUSTOM && !analyzed) {
                ConfirmOption selectedOption = GuiHelper.selectEnum(
                        this, "All snapshots have to be analyzed in order to determine the available probes.\n\n" +
                        "Do you wish to proceed?", ConfirmOption.PROCEED, ConfirmOption.CANCEL, 3);
                if(!selectedOption.isPositive()) {
                    // Reselects the previous button, which undoes the click on custom.
                    selectedButton.setSelected(true);
                    return;
                }
                // Analysis runs as a scheduled task, so the custom choice is accepted now and its
                // button may be disabled when the task finishes.
                analyzeAndSelect();
            }
            selectedButton = (JRadioButton)source;
        } else {
            super.actionPerformed(e);
        }
    }

    private void analyzeAndSelect() {
        ComparisonWizard wizard = getWizard();
        wizard.scheduleTask(new WizardTask() {
            @Override
            public boolean execute(TaskContext context) {
                try {
                    // A failure becomes the page's error message, and the task returns true even
                    // then.
                    getComparison().runAnalysis();
                } catch (AnalysisException e) {
                    setErrorMessage("Error analyzing snapshots: " + e.getMessage());
                }
                return true;
            }
        });
        wizard.runWhenFinished(new Runnable() {
            @Override
            public void run() {
                // Swing components must be changed on the event thread, so the enable update is
                // queued there.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Disables the custom button when analysis left the custom box empty.
                        sourceToggles.getButton(ProbeSourceType.CUSTOM).setEnabled(customProbeBox.getItemCount() > 0);
                    }
                });
            }
        });
    }

    public ProbeType getBuiltInProbe() {
        // Returns null while custom is selected, which getTelemetries uses to tell the two sources
        // apart.
        if(sourceToggles.isSelected(ProbeSourceType.BUILT_IN)) {
            return builtInProbeBox.getSelectedProbeType();
        }
        return null;
    }

    public String getCustomProbeName() {
        if(sourceToggles.isSelected(ProbeSourceType.CUSTOM)) {
            // Requires a selection in the custom box, because getSelectedProbe returns whatever
            // item is selected.
            return customProbeBox.getSelectedProbe().getClassName();
		}
		return null;
	}

    public void putOptions(ComparisonInfo info) {
        String name;
        String type;
        // Command-line path: only the class name derived from the id is known, so no display-name
        // entry is written.
        if (probeId != null) {
            name = null;
            type = PayloadEntry.getClassNameForId(probeId);
        } else {
            if (sourceToggles.isSelected(ProbeSourceType.BUILT_IN)) {
                ProbeType probeType = builtInProbeBox.getSelectedProbeType();
                // Built-in path: the name is the probe type's text and the type is its agent class
                // name.
                name = probeType.toString();
                type = probeType.getAgentClassName();
            } else {
                PayloadEntry probe = customProbeBox.getSelectedProbe();
                name = probe.getName();
                type = probe.getClassName();
            }
        }
        // The display-name entry is optional, but the class-name entry is written on every path.
        if(name != null) {
            info.getEntries().put(PROBE_KEY, new ComparisonEntry("Probe", name));
        }
        info.getEntries().put(PROBE_META_DATA_KEY, new ComparisonEntry(null, type));
    }

    public void addDocumentation(List<CliOption> options) {
        options.add(ViewOptions.PROBE_ID_OPTION);
    }

    public boolean parseOptions(Properties properties) {
        // A missing or empty probeid fails parsing with a message, so the command line must always
        // name a probe.
        probeId = properties.getProperty("probeid", null);
        if(probeId == null || probeId.length() == 0) {
            System.err.println("Please specify the view option probeid to select a specific probe.");
            return false;
        }
        return true;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        customProbeBox = new ProbeComboBox();
        builtInProbeBox = new ProbeTypeComboBox();
        sourceToggles = new RadioButtonGroup<ProbeSourceType>(ProbeSourceType.values());
        // Remembers the button selected at start, so a cancel on the first switch has something to
        // restore.
        selectedButton = sourceToggles.getSelectedButton();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Both the combo box and the radio group report to actionPerformed.
        customProbeBox.addActionListener(this);
        sourceToggles.addActionListener(this);
    }

    @Override
    protected JPanel createPanel() {
        // Two columns hold the radio buttons on the left and growing combo boxes on the right. The
        // hint row skips the first column so it sits under the custom box.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]unrel[]0[]"));
        panel.add(new MultiLineLabel("Please select the probe for which the comparison should be performed:"), "spanx, growx");
        JRadioButton builtInProbes = sourceToggles.getButton(ProbeSourceType.BUILT_IN);
        panel.add(builtInProbes);
        panel.add(SwingLafUtils.bindToToggle(builtInProbeBox, builtInProbes), "growx");
        JRadioButton customProbes = sourceToggles.getButton(ProbeSourceType.CUSTOM);
        panel.add(customProbes);
        panel.add(SwingLafUtils.bindToToggle(customProbeBox, customProbes), "growx");
        panel.add(SwingLafUtils.bindToToggle(new MultiLineLabel("Only probes that were enabled in all selected snapshots are listed in the drop-down list above.").asHint(), customProbes), "skip, growx");
        return panel;
    }

    public void setProbes(final List<PayloadEntry> probes) {
        // A null list means not analyzed yet, and an empty list means analyzed with no custom
        // probes.
        analyzed = probes != null;
        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                JRadioButton customRadio = sourceToggles.getButton(ProbeSourceType.CUSTOM);
                // Custom stays enabled before analysis so the user can trigger it, and is disabled
                // once analysis found nothing, in which case built-in is selected instead.
                customRadio.setEnabled(probes == null || probes.size() > 0);
                if (!customRadio.isEnabled()) {
                    sourceToggles.setSelected(ProbeSourceType.BUILT_IN);
                }
                customProbeBox.populate(probes);
            }
        });
    }

    public void removeProbes(final List<PayloadEntry> probes) {
        GuiHelper.runOnEventThread(new Runnable() {
            @Override
            public void run() {
                // Keeps only the box entries whose class names occur in the given list.
                customProbeBox.retainProbes(probes);
            }
        });
    }

    @Override
    public String getLabel() {
        return "Select probe";
    }

    @Override
    protected String getPrompt() {
        return "Select the probe that should be compared";
    }


    /**
     * The two probe sources. toString returns the label text given to each constant.
     */
    private enum ProbeSourceType {
        BUILT_IN("Built-in probes"), CUSTOM("Custom probes");

        private String label;

        ProbeSourceType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
