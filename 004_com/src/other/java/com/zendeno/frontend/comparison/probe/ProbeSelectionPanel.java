/*
 * Wizard page for choosing one probe to compare, either a builtin probe from a BuiltinProbeChooser
 * or a custom probe from a CustomProbeChooser, switched by a two-button ProbeType group. Probe
 * lists arrive through setProbes and removeProbes, which update the choosers on the event thread
 * and enable only the types that have items. Custom probes are known only once every snapshot has
 * been analyzed, so picking the custom type before that asks for confirmation and then starts the
 * analysis. In console mode, a probe id from loadProperties takes precedence over both choosers
 * when parameters are written.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.wizard.WizardContext;
import com.welneria.framework.wizard.WizardPage;
import com.zendeno.agent.probe.ProbeMetaData2;
import com.zendeno.backend.BuiltinProbe;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.comparison.view.ParameterWriter;
import com.zendeno.frontend.comparison.AnalysisStep;
import com.zendeno.frontend.comparison.ComparisonPage;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.WizardStep;
import com.zendeno.frontend.display.base.probe.BuiltinProbeChooser;
import com.zendeno.frontend.export.ProbeViewOptions;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProbeSelectionPanel extends ComparisonPage {
    // Parameters:
    public static final String PROBE_PARAM = "probe";
    /**
     * Written with a null label, like PAYLOAD_ID_PARAM, while PROBE_PARAM carries the visible
     * label.
     */
    public static final String META_DATA_PARAM = "probeMetaData";
    public static final String PAYLOAD_ID_PARAM = "payloadId";

    private static final String CLASS_NAME = ProbeSelectionPanel.class.getName();

    private EnumButtonGroup<ProbeType> typeGroup;
    private BuiltinProbeChooser builtinChooser;
    private CustomProbeChooser customChooser;
    /**
     * Set only by loadProperties; when it is non-null it overrides the chooser selection in
     * addParameters.
     */
    private String probeId;
    /**
     * Becomes true once setProbes receives a non-null custom list; until then, choosing the custom
     * type triggers the confirmation dialog.
     */
    private boolean allSnapshotsAnalyzed = false;
    /**
     * Last type button the user kept, used to restore the radio selection when the dialog is
     * cancelled.
     */
    private JRadioButton selectedTypeButton;

    public ProbeSelectionPanel(WizardStep wizard) {
        super(wizard, CLASS_NAME);
        initPage();
    }

    public boolean isCustomSelected() {
        return typeGroup.isSelected(ProbeType.CUSTOM);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Clicks on the type buttons are handled here, and every other action, such as one from
        // the custom chooser, goes to the superclass.
        if (typeGroup.containsButton(source)) {
            if (typeGroup.getValue(source) == ProbeType.CUSTOM && !allSnapshotsAnalyzed) {
                // Only the custom type needs the full analysis, and only while that analysis has
                // not yet happened.
                DialogOption option = FrontendUi.showOptionDialog(this, parent, FrontendMessages.getText(
                        "analyze.all.snapshots.probes.message", "All snapshots have to be analyzed in order " +
                                "to determine the available probes.\n\nDo you wish to proceed?"), DialogOption.PROCEED,
                        DialogOption.CANCEL, JOptionPane.QUESTION_MESSAGE);
                if (!option.isPositive()) {
                    // Cancelling re-selects the remembered button, which undoes the click, and
                    // returns without updating selectedTypeButton.
                    selectedTypeButton.setSelected(true);
                    return;
                }
                // Once the analysis has started, the click is accepted even though the probe lists
                // arrive later.
                analyzeAllSnapshots();
            }
            // Remembers the accepted button for a later cancel.
            selectedTypeButton = (JRadioButton) source;
        } else {
            super.actionPerformed(e);
        }
    }

    private void analyzeAllSnapshots() {
        ComparisonWizard wizard = getWizard();
        wizard.startAnalysis(new AnalysisStep(this));
        // After the analysis, the custom button is enabled only if the chooser then holds items;
        // invokeLater moves this Swing change onto the event thread.
        wizard.runAfterAnalysis(() -> EventQueue.invokeLater(() ->
                typeGroup.getButton(ProbeType.CUSTOM).setEnabled(customChooser.getItemCount() > 0)));
    }

    @Override
    protected WizardPage createWizardPage() {
        return new WizardPage(getName()) {
            @Override
            public boolean checkCompleted(WizardContext context) {
                // In command-line mode the page is accepted even with empty choosers; in the GUI,
                // two empty choosers show an error and block the wizard.
                if (!FrontendApplication.getInstance().isCommandLineMode() &&
                        builtinChooser.getItemCount() == 0 && customChooser.getItemCount() == 0) {
                    showError(FrontendMessages.getMessage("no.recorded.probes.found.alert"));
                    return false;
                }
                return true;
            }
        };
    }

    public BuiltinProbe getBuiltinProbe() {
        // Returns null while the custom type is selected, so callers can tell which kind of probe
        // is active.
        if (typeGroup.isSelected(ProbeType.BUILTIN)) {
            return builtinChooser.getSelectedProbe();
        } else {
            return null;
        }
    }

    public String getCustomProbeName() {
        if (typeGroup.isSelected(ProbeType.CUSTOM)) {
            // Returns the custom probe's metadata string, not its display name.
            return customChooser.getSelectedProbe().getMetaData();
        } else {
            return null;
        }
    }

    public void addParameters(ParameterWriter parameterWriter) {
        String probeName;
        String metaData;
        int payloadId = 0;
        // A console probe id wins: no visible probe parameter is written, the metadata comes from
        // metaDataForId and the payload id stays 0.
        if (probeId != null) {
            probeName = null;
            metaData = ProbeMetaData2.metaDataForId(probeId);
        } else if (typeGroup.isSelected(ProbeType.BUILTIN)) {
            // For a builtin probe, its toString text becomes the visible parameter, its name the
            // metadata and its id the payload id.
            BuiltinProbe builtinProbe = builtinChooser.getSelectedProbe();
            probeName = builtinProbe.toString();
            metaData = builtinProbe.getName();
            payloadId = builtinProbe.getId();
        } else {
            // Any case other than builtin is treated as custom and reads the custom chooser's
            // selection.
            ProbeMetaData2 customProbe = customChooser.getSelectedProbe();
            probeName = customProbe.getName();
            metaData = customProbe.getMetaData();
            payloadId = customProbe.getPayloadId();
        }
        // Only the probe-id path leaves probeName null, so the visible probe parameter is skipped
        // only there.
        if (probeName != null) {
            parameterWriter.addParameter(PROBE_PARAM, FrontendMessages.getMessage("probe.parameter.label"),
                    probeName);
        }
        parameterWriter.addParameter(META_DATA_PARAM, null, metaData);
        parameterWriter.addParameter(PAYLOAD_ID_PARAM, null, payloadId);
    }

    public void addConsoleOptions(List<CliOption> consoleOptions) {
        consoleOptions.add(ProbeViewOptions.PROBE_ID_OPTION);
    }

    public boolean loadProperties(Properties properties) {
        // The property key is "probeid", not PROBE_PARAM; a missing value and an empty one both
        // fail with a message on standard error.
        probeId = properties.getProperty("probeid", null);
        if (probeId == null || probeId.length() == 0) {
            System.err.println("Please specify the view option probeid to select a specific probe.");
            return false;
        }
        return true;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        customChooser = new CustomProbeChooser();
        builtinChooser = new BuiltinProbeChooser();
        typeGroup = new EnumButtonGroup<>(ProbeType.values());
        // The first remembered button is whichever one the group selects by default.
        selectedTypeButton = typeGroup.getSelectedButton();
    }

    @Override
    protected void registerListeners() {
        super.registerListeners();
        customChooser.addActionListener(this);
        // The cast picks the ActionListener overload of addActionListener.
        typeGroup.addActionListener((ActionListener) this);
    }

    @Override
    protected JPanel createPanel() {
        // The rows are a heading, the builtin row, the custom row and a footer label, with
        // paragraph gaps around the two chooser rows.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]para[]"));

        panel.add(new MultiLineLabel(FrontendMessages.getMessage("comparison.select.probe.label")),
                "spanx, growx");

        JRadioButton builtinButton = typeGroup.getButton(ProbeType.BUILTIN);
        panel.add(builtinButton);
        // Each chooser is tied to its radio button through createDependentComponent.
        panel.add(GuiUtils.createDependentComponent(builtinChooser, builtinButton), "growx");

        JRadioButton customButton = typeGroup.getButton(ProbeType.CUSTOM);
        panel.add(customButton);
        panel.add(GuiUtils.createDependentComponent(customChooser, customButton), "growx");

        panel.add(new MultiLineLabel(FrontendMessages.getMessage(
                "comparison.probes.in.selected.snapshots.label")), "spanx, growx");

        return panel;
    }

    public void setProbes(List<ProbeMetaData2> customProbes, List<BuiltinProbe> builtinProbes) {
        // Set at once, outside the event thread, so the flag changes before the choosers do; a
        // null custom list keeps it false and makes the custom chooser show "[not analyzed]".
        allSnapshotsAnalyzed = customProbes != null;
        GuiUtils.runLaterOnEdt(() -> {
            customChooser.setItems(customProbes);
            builtinChooser.setItems(builtinProbes);
            updateTypeAvailability();
        });
    }

    public void removeProbes(List<ProbeMetaData2> customProbes, List<BuiltinProbe> builtinProbes) {
        GuiUtils.runLaterOnEdt(() -> {
            // Keeps only the custom probes that are equal by compareTo to an entry of the given
            // list, so that list must be non-null whenever the chooser has items.
            customChooser.removeItemsNotIn(customProbes);
            builtinChooser.removeItemsNotIn(builtinProbes);
            updateTypeAvailability();
        });
    }

    /**
     * For example, an empty custom chooser and two builtin probes disable CUSTOM and select
     * BUILTIN. With both choosers non-empty, both types stay enabled and the selection is left as
     * it was. With both empty, both types are disabled and the selection is not changed.
     */
    private void updateTypeAvailability() {
        boolean hasCustomProbes = customChooser.getItemCount() > 0;
        typeGroup.setEnabled(ProbeType.CUSTOM, hasCustomProbes);

        boolean hasBuiltinProbes = builtinChooser.getItemCount() > 0;
        typeGroup.setEnabled(ProbeType.BUILTIN, hasBuiltinProbes);
        if (!hasCustomProbes && hasBuiltinProbes) {
            typeGroup.setSelected(ProbeType.BUILTIN);
        } else if (!hasBuiltinProbes && hasCustomProbes) {
            typeGroup.setSelected(ProbeType.CUSTOM);
        }
    }

    @Override
    public String getTitle() {
        return FrontendMessages.getMessage("select.probe.index.label");
    }

    @Override
    protected String getChooseLabel() {
        return FrontendMessages.getMessage("select.probe.for.comparison.label");
    }

    /**
     * toString returns the localized label, which is fetched from the message bundle once, when
     * the enum is initialised.
     */
    private enum ProbeType {
        BUILTIN(FrontendMessages.getMessage("probe.type.builtin")),
        CUSTOM(FrontendMessages.getMessage("probe.type.custom"));

        private String label;

        ProbeType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
