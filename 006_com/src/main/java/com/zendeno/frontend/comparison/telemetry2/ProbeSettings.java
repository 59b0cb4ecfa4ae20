/*
 * A wizard page for choosing the probe to compare, either a built-in probe type or a custom probe
 * found in the snapshots. Choosing "custom" for the first time asks for confirmation and then
 * queues a snapshot analysis step. The results come back through updateProbes and
 * updateCustomProbes, which hand ProbeListUpdater or ProbeListFilter runnables to
 * FrontendUtil.invokeSafely. After the queued actions finish, ProbeSettingsRefresher updates the
 * custom radio button again. addProbeKeys() writes the chosen probe into the comparison data, and
 * a probeid loaded through loadProbeOptions() takes precedence over the GUI choice.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.welneria.framework.gui.ProceedCancelChoice;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.agent.probe.Probe3;
import com.zendeno.session.ProbeType;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.combo.EnumComboBox;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.Comparison;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ComparisonWizardPage;
import com.zendeno.frontend.views.ProbesView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ProbeSettings extends ComparisonWizardPage {
    private static final String CLASS_NAME = ProbeSettings.class.getName();

    public static final String PROBE_KEY = "probe";
    public static final String PROBE_META_DATA_KEY = "probeMetaData";

    /**
     * Package-private so that ProbeListUpdater and ProbeCustomEnabler can read the radio buttons.
     */
    RadioButtonGroup modeGroup;

    private EnumComboBox builtInProbeBox;
    ProbeComboBox customProbeBox;
    private String probeId;
    /**
     * Becomes true when updateProbes receives a non-null list and false when it receives null.
     * While it is false, choosing "custom" triggers the analysis prompt.
     */
    private boolean customListLoaded = false;
    /**
     * The last radio button the user accepted. It is restored when the analysis prompt is
     * cancelled.
     */
    private JRadioButton activeRadio;

    public ProbeSettings(Comparison comparison) {
        super(comparison, CLASS_NAME);
        setupGui();
    }

    public boolean isCustomSelected() {
        return modeGroup.isSelected(ProbeSourceMode.CUSTOM);
    }

    /**
     * Events from the radio group are handled here, and all other events, such as those from the
     * custom probe box, go to the superclass.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (modeGroup.containsSource(source)) {
            if (modeGroup.keyOf(source) == ProbeSourceMode.CUSTOM) {
                // The prompt appears only while no probe list has arrived. Once the list has been
                // loaded, switching to "custom" is immediate.
                if (!customListLoaded) {
                    ProceedCancelChoice choice = (ProceedCancelChoice) FrontendUtil.askEnumOption(this, "All snapshots have to be analyzed in order to " +
                            "determine the available probes.\n\nDo you wish to proceed?", ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL,
                            JOptionPane.QUESTION_MESSAGE);
                    if (choice.isProceed()) {
                        analyzeSnapshots();
                    } else {
                        // On cancel, the previous radio button is selected again and activeRadio
                        // is left as it was, so the rejected choice is never recorded.
                        activeRadio.setSelected(true);
                        return;
                    }
                }
            }

            // This runs after a proceed or any selection that needs no prompt, so activeRadio
            // always follows the accepted choice.
            activeRadio = (JRadioButton) source;
        } else {
            super.actionPerformed(event);
        }
    }

    /**
     * The refresher is registered after the analysis step, so it re-checks the custom radio button
     * once the queued actions have finished.
     */
    private void analyzeSnapshots() {
        ComparisonWizard wizard = getWizard3();

        wizard.addAction(new ProbeWizardStep(this));
        wizard.runAfterActions(new ProbeSettingsRefresher(this));
    }

    public ProbeType getBuiltInProbe() {
        if (modeGroup.isSelected(ProbeSourceMode.BUILT_IN)) {
            return builtInProbeBox.getSelectedEnum();
        }

        return null;
    }

    /**
     * Returns null unless "custom" is selected. While it is selected, a custom box with no
     * selection gives getSelectedProbe() a null result.
     */
    public String getCustomProbeName() {
        if (modeGroup.isSelected(ProbeSourceMode.CUSTOM)) {
            return customProbeBox.getSelectedProbe().getProbeClassName();
        }

        return null;
    }

    /**
     * The probe is chosen in this order: a probeid property, then the selected built-in type, then
     * the selected custom probe.
     */
    public void addProbeKeys(ComparisonData cd) {
        String name, className;

        // When the probe comes from a probeid property, only the class name derived from it is
        // stored and no display name is written.
        if (probeId != null) {
            name = null;
            className = Probe3.probeClassNameOf(probeId);
        } else if (modeGroup.isSelected(ProbeSourceMode.BUILT_IN)) {
            ProbeType probeType = builtInProbeBox.getSelectedEnum();
            name = probeType.toString();
            className = probeType.getProbeClassName();
        } else {
            Probe3 selectedProbe = customProbeBox.getSelectedProbe();
            name = selectedProbe.getName();
            className = selectedProbe.getProbeClassName();
        }

        if (name != null) {
            cd.getEntries().put(PROBE_KEY, new ComparisonEntry("Probe", name));
        }

        // The class name entry has a null label and is always written, while the "Probe" entry
        // with a display name is written only when a name is known.
        cd.getEntries().put(PROBE_META_DATA_KEY, new ComparisonEntry(null, className));
    }

    public void addRequiredData(List list) {
        list.add(ProbesView.PROBE_ID_OPTION);
    }

    /**
     * The "probeid" property is required: both absent and empty values print an error and return
     * false. Once set, probeId overrides the GUI choice in addProbeKeys.
     */
    public boolean loadProbeOptions(Properties properties) {
        probeId = properties.getProperty("probeid", null);

        if (probeId == null || probeId.length() == 0) {
            System.err.println("Please specify the view option probeid to select a specific probe.");
            return false;
        }

        return true;
    }

    /**
     * The components are created here, and createContent and addListeners rely on them.
     */
    @Override
    protected void initialize() {
        super.initialize();

        customProbeBox = new ProbeComboBox();
        builtInProbeBox = new EnumComboBox();

        modeGroup = new RadioButtonGroup(ProbeSourceMode.values());

        // Takes the radio group's initial selection as the accepted choice, so cancelling the
        // first prompt goes back to it.
        activeRadio = (JRadioButton) modeGroup.getSelectedButton();
    }

    /**
     * Both the custom probe box and the radio group report to actionPerformed. Only events from
     * the radio group take the mode-handling branch.
     */
    @Override
    protected void addListeners() {
        super.addListeners();

        customProbeBox.addActionListener(this);
        modeGroup.addActionListener((ActionListener) this);
    }

    @Override
    protected JPanel createContent() {
        // The row gaps are a paragraph gap after the intro, an unrelated gap between the built-in
        // and custom rows, and no gap above the note under the custom box.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]unrel[]0[]"));

        panel.add(new WrappingTextLabel("Please select the probe for which the comparison should be performed:"), "spanx, growx");

        JRadioButton radioButton = modeGroup.getButton(ProbeSourceMode.BUILT_IN);
        panel.add(radioButton);
        // bindToggleEnabled links each combo box to its radio button. The note further down is
        // tied to the custom button and placed in the second column by "skip".
        panel.add(SwingUtils.bindToggleEnabled(builtInProbeBox, radioButton), "growx");

        radioButton = modeGroup.getButton(ProbeSourceMode.CUSTOM);
        panel.add(radioButton);
        panel.add(SwingUtils.bindToggleEnabled(customProbeBox, radioButton), "growx");

        WrappingTextLabel wrappingTextLabel = new WrappingTextLabel("Only probes that were enabled in all selected snapshots are listed in the drop-down list above.").useSmallerFont();
        panel.add(SwingUtils.bindToggleEnabled(wrappingTextLabel, radioButton), "skip, growx");

        return panel;
    }

    /**
     * customListLoaded is updated straight away on the calling thread, while the Swing changes are
     * made by the ProbeListUpdater runnable given to invokeSafely.
     */
    public void updateProbes(List list) {
        customListLoaded = list != null;
        FrontendUtil.invokeSafely(new ProbeListUpdater(this, list));
    }

    /**
     * Handles the later snapshots: the runnable only removes probes that are missing from the
     * given list and never adds any.
     */
    public void updateCustomProbes(List list) {
        FrontendUtil.invokeSafely(new ProbeListFilter(this, list));
    }

    @Override
    public String getDescription() {
        return "Select probe";
    }

    @Override
    protected String getHeading() {
        return "Select the probe that should be compared";
    }
}
