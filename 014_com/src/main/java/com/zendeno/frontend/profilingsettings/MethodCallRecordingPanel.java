/*
 * Presents the method call recording options of a session as one settings tab: a master checkbox,
 * a choice between dynamic instrumentation and sampling with their sub-options, request tracking
 * and line numbers. loadSettings copies values from the page's SessionConfig into the controls,
 * and applyChanges writes them back. For each value, applyChanges passes the new and the stored
 * value to recordChange before calling the setter. The constructor builds, lays out and wires the
 * controls once. After that, action events from the master checkbox or the recording type group,
 * and each load, run updateEnabledStates to grey out options that do not apply.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.AlignedRows;
import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.settings.SessionConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class MethodCallRecordingPanel extends SessionAwarePanel
                                      implements ActionListener {
    /**
     * Names given to the controls with setName; they are public so other classes can refer to the
     * same strings.
     */
    public static final String methodCallRecordingName = "methodCallRecordingCheckBox";
    public static final String instrumentNativeName = "instrumentNativeMethodsCheckBox";
    public static final String samplingFrequencyName = "samplingFrequencySpinner";
    public static final String samplingNoFiltersName = "samplingNoFiltersCheckBox";
    public static final String requestTrackingName = "requestTrackingCheckBox";
    public static final String threadResolvedCallSitesName = "threadResolvedCallSitesCheckBox";
    public static final String lineNumbersName = "lineNumbersCheckBox";
    /**
     * Link targets embedded in the help text: the first two go into the line number description,
     * the third into the request tracking help link.
     */
    private static final String cpuLinkTarget = "zendeno.cpu";
    private static final String memoryLinkTarget = "zendeno.memory";
    private static final String requestTrackingLinkTarget = "zendeno.callTree.requestTracking";

    /**
     * Titled sub-panels registered through addPanel. updateEnabledStates switches all their direct
     * children on or off together. The master checkbox is added to this panel directly and not
     * through addPanel, so it always stays enabled.
     */
    private List<JPanel> panels = new ArrayList<>();

    private JCheckBox methodCallRecordingCheckBox;
    /**
     * Radio group built over all MethodRecordingType values. createRecordingTypePanel places
     * buttons only for DYNAMIC_INSTRUMENTATION and SAMPLING.
     */
    private RadioButtonGroup<MethodRecordingType> recordingTypeCombo;
    private JCheckBox instrumentNativeCheckBox;
    private JLabel samplingFrequencyLabel;
    private JSpinner samplingFrequencySpinner;
    private JCheckBox samplingNoFiltersCheckBox;
    private JLabel msLabel;
    private JCheckBox requestTrackingCheckBox;
    private JCheckBox threadResolvedCheckBox;
    private JCheckBox lineNumbersCheckBox;

    public MethodCallRecordingPanel(ProfilingSettingsDialog sessionSettingsDialog) {
        super(sessionSettingsDialog);
        initialize();
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Only recomputes enabled states; nothing is written to the session configuration until
        // applyChanges runs.
        updateEnabledStates();
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getPage().getSessionConf();

        // The configuration stores a disable flag while the checkbox means enable, so the value is
        // inverted: checked gives disabled = false.
        boolean disabled = !methodCallRecordingCheckBox.isSelected();
        // recordChange runs before the setter so that the second argument is still the previously
        // stored value.
        recordChange(disabled, sessionConf.isDisableCPUProfiling());
        sessionConf.setDisableCPUProfiling(disabled);

        MethodRecordingType recordingType = recordingTypeCombo.getSelected();
        recordChange(recordingType, sessionConf.getInstrumentationType());
        sessionConf.setInstrumentationType(recordingType);

        boolean instrumentNative = instrumentNativeCheckBox.isSelected();
        recordChange(instrumentNative, sessionConf.isInstrumentNativeMethods());
        sessionConf.setInstrumentNativeMethods(instrumentNative);

        // Unboxes the spinner value, which relies on the spinner model holding an Integer.
        int samplingFrequency = (Integer)samplingFrequencySpinner.getValue();
        recordChange(samplingFrequency, sessionConf.getSamplingFrequency());
        sessionConf.setSamplingFrequency(samplingFrequency);

        boolean samplingNoFilters = samplingNoFiltersCheckBox.isSelected();
        recordChange(samplingNoFilters, sessionConf.isSamplingNoFilters());
        sessionConf.setSamplingNoFilters(samplingNoFilters);

        recordChange(lineNumbersCheckBox.isSelected(), sessionConf.isLineNumbers());
        sessionConf.setLineNumbers(lineNumbersCheckBox.isSelected());

        // probe id -9 holds the request tracking setting
        recordChange(requestTrackingCheckBox.isSelected(), sessionConf.isProbeEnabled(-9));
        sessionConf.setProbeEnabled(-9, requestTrackingCheckBox.isSelected());

        recordChange(threadResolvedCheckBox.isSelected(), sessionConf.isThreadResolvedCallSites());
        sessionConf.setThreadResolvedCallSites(threadResolvedCheckBox.isSelected());

        // No field is validated here, so the method always reports success.
        return true;
    }

    @Override
    protected void loadSettings() {
        SessionConfig sessionConf = getPage().getSessionConf();
        // Inverted again, so that a disabled flag of true shows as an unchecked box.
        methodCallRecordingCheckBox.setSelected(!sessionConf.isDisableCPUProfiling());
        recordingTypeCombo.setSelected(sessionConf.getInstrumentationType());
        samplingFrequencySpinner.setValue(sessionConf.getSamplingFrequency());
        samplingNoFiltersCheckBox.setSelected(sessionConf.isSamplingNoFilters());
        instrumentNativeCheckBox.setSelected(sessionConf.isInstrumentNativeMethods());
        lineNumbersCheckBox.setSelected(sessionConf.isLineNumbers());
        requestTrackingCheckBox.setSelected(sessionConf.isProbeEnabled(-9));
        threadResolvedCheckBox.setSelected(sessionConf.isThreadResolvedCallSites());

        // JCheckBox.setSelected does not fire an ActionEvent, so actionPerformed would not run
        // after a load; the enabled states are refreshed explicitly.
        updateEnabledStates();
    }

    /**
     * The order matters: controls must exist before they are laid out, and layoutComponents must
     * fill panels before updateEnabledStates walks it.
     */
    private void initialize() {
        createComponents();
        layoutComponents();
        registerListeners();
        updateEnabledStates();
    }

    private void createComponents() {
        methodCallRecordingCheckBox = new JCheckBox("Enable method call recording");
        methodCallRecordingCheckBox.setName(methodCallRecordingName);

        recordingTypeCombo = new RadioButtonGroup<MethodRecordingType>(MethodRecordingType.values());

        instrumentNativeCheckBox = new JCheckBox("Instrument native methods");
        instrumentNativeCheckBox.setName(instrumentNativeName);

        samplingFrequencyLabel = new JLabel("Sampling frequency: ");
        samplingFrequencySpinner = createSpinner(3, 1, samplingFrequencyName);

        msLabel = new JLabel(" ms");

        samplingNoFiltersCheckBox = new JCheckBox("Disable all filters for sampling");
        samplingNoFiltersCheckBox.setName(samplingNoFiltersName);

        requestTrackingCheckBox = new JCheckBox("Enable request tracking");
        requestTrackingCheckBox.setName(requestTrackingName);
        threadResolvedCheckBox = new JCheckBox("Record thread-resolved call sites");
        threadResolvedCheckBox.setName(threadResolvedCallSitesName);
        lineNumbersCheckBox = new JCheckBox("Record line numbers and show them in the call tree");
        lineNumbersCheckBox.setName(lineNumbersName);
    }

    private void layoutComponents() {
        // A single growing column with wrap puts each added component on its own row, and the
        // titled panels stretch to full width.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));
        add(methodCallRecordingCheckBox);
        add(addPanel(createRecordingTypePanel()), "growx");
        add(addPanel(createRequestTrackingPanel()), "growx");
        add(addPanel(createLineNumbersPanel()), "growx");
    }

    private JPanel addPanel(JPanel panel) {
        panels.add(panel);
        return panel;
    }

    private void registerListeners() {
        methodCallRecordingCheckBox.addActionListener(this);
        recordingTypeCombo.addActionListener((ActionListener)this);
    }

    private JPanel createRecordingTypePanel() {
        JPanel result = SwingLafUtils.createTitledPanel("Method Call Recording Type");
        // Sub-options are indented by RADIO_WIDTH so they line up under their radio button's text.
        // The sampling button starts a new row after an unrelated gap. The frequency label,
        // spinner and ms label share one split cell.
        result.setLayout(new MigLayout("insets 0, wrap", "[]"));
        recordingTypeCombo.addButton(result, MethodRecordingType.DYNAMIC_INSTRUMENTATION);
        result.add(instrumentNativeCheckBox, "gapleft " + RADIO_WIDTH);
        recordingTypeCombo.addButton(result, MethodRecordingType.SAMPLING, "newline unrel");
        result.add(samplingNoFiltersCheckBox, "gapleft " + RADIO_WIDTH);
        result.add(samplingFrequencyLabel, "split, gapleft " + RADIO_WIDTH);
        result.add(samplingFrequencySpinner);
        result.add(msLabel);
        return result;
    }

    private JPanel createRequestTrackingPanel() {
        JPanel result = SwingLafUtils.createTitledPanel("Request Tracking");
        result.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // split 2 places the checkbox and the following help ComponentGroup in the same cell. The
        // group is handed both checkboxes.
        result.add(requestTrackingCheckBox, "split 2");
        result.add(new ComponentGroup("Request tracking connects <b>call sites</b> with <b>execution sites</b> in multi-threaded programming and calls between different JVMs. You can change request tracking settings in the session startup dialog and with the corresponding tool bar button.<p>"
                + ComponentGroup.createLink("request tracking", requestTrackingLinkTarget) + "</p>",
                                      new JComponent[]{requestTrackingCheckBox, threadResolvedCheckBox}));
        result.add(threadResolvedCheckBox);
        return result;
    }

    private JPanel createLineNumbersPanel() {
        JPanel result = SwingLafUtils.createTitledPanel("Line Numbers");
        result.setLayout(new MigLayout("insets 0, wrap"));
        String description = "If the aggregation level is set to \"methods\" and a method calls another method multiple times in different lines of code, line number resolution will show these invocations as separate method nodes in the <a href=\""
                + cpuLinkTarget + "\">call tree</a> and the <a href=\"" + memoryLinkTarget
                + "\">allocation call tree</a>. Backtraces in the hot spots views will also show line numbers.<p>Note that a line number can only be shown if the call to a method originates in an unfiltered class.</p>";
        // AlignedRows places the checkbox and its HTML description in one row of the panel.
        AlignedRows.addAlignedRow(lineNumbersCheckBox, result, description);
        return result;
    }

    /**
     * Enabled states are set in two passes. The first enables or disables every direct child of
     * each registered panel according to the master checkbox. The second narrows the sub-options
     * to the selected recording type. The second pass must come after the first, or the first
     * would re-enable them. Example: master checked and SAMPLING selected gives instrumentNative
     * disabled and the sampling label, spinner, ms label and no-filters box enabled. Master
     * unchecked makes every one of these false.
     */
    private void updateEnabledStates() {
        boolean recordMethodCalls = methodCallRecordingCheckBox.isSelected();
        for (JPanel panel : panels) {
            // Only direct children are visited; components nested inside a child keep whatever
            // enabled state they had.
            for (int i = 0, n = panel.getComponentCount(); i < n; ++i) {
                panel.getComponent(i).setEnabled(recordMethodCalls);
            }
        }

        boolean dynamicEnabled = recordMethodCalls && recordingTypeCombo.isSelected(MethodRecordingType.DYNAMIC_INSTRUMENTATION);
        instrumentNativeCheckBox.setEnabled(dynamicEnabled);

        boolean samplingEnabled = recordMethodCalls && recordingTypeCombo.isSelected(MethodRecordingType.SAMPLING);
        samplingFrequencyLabel.setEnabled(samplingEnabled);
        samplingFrequencySpinner.setEnabled(samplingEnabled);
        msLabel.setEnabled(samplingEnabled);
        samplingNoFiltersCheckBox.setEnabled(samplingEnabled);
    }

}
