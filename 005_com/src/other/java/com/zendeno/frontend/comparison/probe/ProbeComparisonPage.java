/*
 * Wizard step for choosing the probe to compare, either a builtin probe or a custom probe, each
 * picked from its own combo under a radio group. Probe lists arrive through setProbes and
 * removeProbes, which update the combos on the UI thread and enable only the probe types that have
 * entries. Choosing the custom type before custom probes have been analyzed asks for confirmation
 * and starts an analyze-all run; on cancel the radio selection is reverted. addParameters records
 * the chosen probe's name, metadata and payload id, and a probe id loaded from properties takes
 * precedence over the UI selection.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.sections.ProbesSection;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.AnalyzeAllController;
import com.zendeno.frontend.comparison.ComparisonController;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.probes.ui.EmptyProbeMessage;
import com.zendeno.settings.Probe2;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProbeComparisonPage extends ComparisonStep {
    /**
     * Keys of the entries added by addParameters. Only probeKey is added with a display label; the
     * other two are added with a null label.
     */
    public static final String probeKey = "probe";
    public static final String metaDataKey = "probeMetaData";
    public static final String payloadIdKey = "payloadId";

    private static final String pageId = ProbeComparisonPage.class.getName();

    private EnumRadioButtonGroup<ProbeType> typeCombo;
    private EmptyProbeMessage builtinCombo;
    private CustomProbeChooser customCombo;

    /**
     * Set only by loadFromProperties. When it is non-null, it overrides the radio and combo
     * selection in addParameters.
     */
    private String probeId;

    /**
     * Becomes true once setProbes receives a non-null custom list. Until then, choosing the custom
     * type triggers the analyze-all confirmation.
     */
    private boolean customAnalyzed = false;
    /**
     * The last accepted type button, used to restore the radio selection when the user cancels the
     * analyze-all prompt. It starts as the group's default button.
     */
    private JRadioButton selectedRadio;

    public ProbeComparisonPage(ComparisonController owner) {
        super(owner, pageId);
        buildUi();
    }

    public boolean isCustomSelected() {
        return typeCombo.isSelected(ProbeType.CUSTOM);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (typeCombo.isButton(o)) {
            // Only the custom type needs analysis first. Choosing builtin, or custom after
            // analysis, just records the new button.
            if (typeCombo.getValue(o) == ProbeType.CUSTOM && !customAnalyzed) {
                ConfirmChoice choice = Dialogs.askConfirmation(this, analyzeAllAlert,
                        SnapshotMessages.getText("analyze.all.snapshots.probes.message",
                                "All snapshots have to be analyzed in order to determine the available probes.\n\n"
                                        + "Do you wish to proceed?"),
                        ConfirmChoice.PROCEED, ConfirmChoice.CANCEL, 3);
                if (!choice.isProceed()) {
                    // Cancel reselects the previous button and returns without updating
                    // selectedRadio, so the custom choice is undone.
                    selectedRadio.setSelected(true);
                    return;
                }

                // On proceed, analysis starts and the custom button is accepted as the current
                // selection even though its probes have not arrived yet.
                refreshCustomProbes();
            }
            selectedRadio = (JRadioButton) o;
        } else {
            super.actionPerformed(e);
        }
    }

    private void refreshCustomProbes() {
        ComparisonWizard wizard = getWizard();
        // Runs an analyze-all controller for this page. The finish action then enables the custom
        // button only if the custom combo received items, deferred to the event queue with
        // invokeLater.
        wizard.showComparison(new AnalyzeAllController(this));
        wizard.addFinishAction(
                () -> EventQueue.invokeLater(
                        () -> typeCombo.getButton(ProbeType.CUSTOM)
                                .setEnabled(customCombo.getItemCount() > 0)));
    }

    @Override
    protected NamedAction createChangeListener() {
        return new NamedAction(getName()) {
            @Override
            public boolean perform(PhasedDialog dialog) {
                // Blocks the step with an alert when neither combo holds a probe; in silent mode
                // the check is skipped.
                if (!FrontendApplication.getInstance().isSilent()
                        && builtinCombo.getItemCount() == 0 && customCombo.getItemCount() == 0) {
                    showAlert(SnapshotMessages.getString("no.recorded.probes.found.alert"));
                    return false;
                }
                return true;
            }
        };
    }

    public Probe2 getBuiltinProbe() {
        if (typeCombo.isSelected(ProbeType.BUILTIN)) {
            return builtinCombo.getSelectedValue();
        }
        return null;
    }

    public String getCustomProbeName() {
        if (typeCombo.isSelected(ProbeType.CUSTOM)) {
            // Returns the selected custom probe's metadata rather than its display name, and null
            // when builtin is selected.
            return customCombo.getSelectedValue().getMetaData();
        }
        return null;
    }

    public void addParameters(ComparisonData data) {
        String probeName;
        String probeMetaData;
        // Stays zero when the probe comes from a probe id loaded from properties.
        int payloadId = 0;
        // A loaded probe id takes precedence over the UI: only its metadata is derived, and the
        // probe name entry is left out.
        if (probeId != null) {
            probeMetaData = FrontendProbeMetaData.metaDataFor(probeId);
            probeName = null;
        } else {
            // Any state other than builtin selected goes to the custom branch, which reads the
            // custom combo's selection.
            if (typeCombo.isSelected(ProbeType.BUILTIN)) {
                Probe2 probe = builtinCombo.getSelectedValue();
                probeName = probe.toString();
                // For builtin probes, the probe key serves as the metadata and the probe id as the
                // payload id.
                probeMetaData = probe.getKey();
                payloadId = probe.getId();
            } else {
                FrontendProbeMetaData probe = customCombo.getSelectedValue();
                probeName = probe.getName();
                probeMetaData = probe.getMetaData();
                payloadId = probe.getPayloadType();
            }
        }
        if (probeName != null) {
            data.addEntry(probeKey, FrontendMessages.getMessage("probe.parameter.label"), probeName);
        }
        // Metadata and payload id are always added, each with a null label.
        data.addEntry(metaDataKey, null, probeMetaData);
        data.addEntry(payloadIdKey, null, payloadId);
    }

    public void addConsoleOptions(List<CliOption> list) {
        list.add(ProbesSection.PROBE_ID_OPTION);
    }

    public boolean loadFromProperties(Properties p) {
        probeId = p.getProperty("probeid", null);
        // A missing or empty probeid is rejected with a message on standard error, and the load
        // fails.
        if (probeId == null || probeId.length() == 0) {
            System.err.println("Please specify the view option probeid to select a specific probe.");
            return false;
        }
        return true;
    }

    @Override
    protected void initialize() {
        super.initialize();

        customCombo = new CustomProbeChooser();
        builtinCombo = new EmptyProbeMessage();
        typeCombo = new EnumRadioButtonGroup<>(ProbeType.values());

        // The default button becomes the starting previous selection for the cancel path in
        // actionPerformed.
        selectedRadio = typeCombo.getDefaultButton();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        // This page listens to both the custom combo and the type buttons; events that do not come
        // from a button go to the base handler.
        customCombo.addActionListener(this);
        typeCombo.addActionListener(this);
    }

    @Override
    protected JPanel createPanel() {
        // Four rows: the intro label, the builtin pair, the custom pair and the footer label, with
        // paragraph gaps around the two probe rows.
        JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[][]para[]"));
        p.add(new MessageLabel(SnapshotMessages.getString("comparison.select.probe.label")), "spanx, growx");

        JRadioButton b1 = typeCombo.getButton(ProbeType.BUILTIN);
        p.add(b1);
        // Each combo is bound to the enabled state of its type button.
        p.add(SwingLafUtils.bindEnabled(builtinCombo, b1), "growx");

        JRadioButton b2 = typeCombo.getButton(ProbeType.CUSTOM);
        p.add(b2);
        p.add(SwingLafUtils.bindEnabled(customCombo, b2), "growx");

        p.add(new MessageLabel(SnapshotMessages.getString("comparison.probes.in.selected.snapshots.label")),
                "spanx, growx");

        return p;
    }

    public void setProbes(List<FrontendProbeMetaData> custom, List<Probe2> builtin) {
        // Set at once on the calling thread, while the combos are filled later on the UI thread. A
        // null custom list leaves custom unanalyzed and shows the not-analyzed text.
        customAnalyzed = custom != null;
        SwingUtils.runLater(() -> {
            customCombo.setItems(custom);
            builtinCombo.setItems(builtin);
            updateTypeAvailability();
        });
    }

    public void removeProbes(List<FrontendProbeMetaData> customProbes, List<Probe2> builtinProbes) {
        SwingUtils.runLater(() -> {
            // Custom entries are kept only if they compare equal to an entry in the given list.
            customCombo.retainItems(customProbes);
            builtinCombo.retainItems(builtinProbes);
            updateTypeAvailability();
        });
    }

    /**
     * Runs on the UI thread, called from both setProbes and removeProbes.
     */
    private void updateTypeAvailability() {
        boolean hasCustom = customCombo.getItemCount() > 0;
        typeCombo.setEnabled(ProbeType.CUSTOM, hasCustom);

        boolean hasBuiltin = builtinCombo.getItemCount() > 0;
        typeCombo.setEnabled(ProbeType.BUILTIN, hasBuiltin);

        // select item that actually exists
        if (!hasCustom && hasBuiltin) {
            // Example: with only builtin probes left, builtin is selected. When both types or
            // neither type has probes, the current selection stays.
            typeCombo.select(ProbeType.BUILTIN);
        } else if (!hasBuiltin && hasCustom) {
            typeCombo.select(ProbeType.CUSTOM);
        }
    }

    @Override
    public String getStepTitle() {
        return SnapshotMessages.getString("select.probe.index.label");
    }

    @Override
    protected String getTitle() {
        return SnapshotMessages.getString("select.probe.for.comparison.label");
    }

    /**
     * Each constant holds a localized label from the snapshot message bundle, which toString
     * returns.
     */
    private enum ProbeType {
        BUILTIN(SnapshotMessages.getString("probe.type.builtin")),
        CUSTOM(SnapshotMessages.getString("probe.type.custom"));

        private final String label;

        ProbeType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
