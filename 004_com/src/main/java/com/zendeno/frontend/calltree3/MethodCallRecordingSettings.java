/*
 * Builds the settings page for how method calls are recorded: a radio group for the recording type
 * with async sampling options under it, a group of common sampling options, and a line number
 * option, stacked vertically. Construction creates the controls, lays them out in three titled
 * panels and then binds enabled states to the type buttons. loadSettings copies values from the
 * host's session config into the controls, and applySettings writes them back, passing each pair
 * of values to checkChanged. The user-init checkbox takes part in layout, loading and applying
 * only when the host reports a new session.
 */
package com.zendeno.frontend.calltree3;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.EnumRadioButtons;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.HelpDecorator;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.comm.request.MethodCallRecordingType;
import com.zendeno.frontend.settings.MethodCallRecordingPanels;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.SettingsPanel;
import com.zendeno.frontend.settings.TooltipMode;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class MethodCallRecordingSettings extends SettingsPanel {

    private static final Icon WARNING_ICON = FrontendUtil.loadImage("warning_triangle_24.png");

    public static final String ASYNC_NATIVE_CHECKBOX_NAME = "asyncNativeSamplingCheckBox";
    public static final String ASYNC_BUFFER_SPINNER_NAME = "asyncBufferPercentageSpinner";
    public static final String SAMPLING_FREQUENCY_SPINNER_NAME = "samplingFrequencySpinner";
    public static final String SAMPLING_NO_FILTERS_CHECKBOX_NAME = "samplingNoFiltersCheckBox";
    public static final String LINE_NUMBERS_CHECKBOX_NAME = "lineNumbersCheckBox";
    public static final String USER_INIT_CHECKBOX_NAME = "userInitRequiredCheckBox";
    public static final String RECORDING_TYPE_PANEL_NAME = "methodCallRecordingTypePanel";

    public static final String TITLE = FrontendMessages.getMessage("method.call.recording.view.title");

    private static final String MS_SUFFIX = " ms";

    /**
     * Holds the radio buttons for the recording types; its per-type buttons and button models
     * drive the enabled state of the dependent controls.
     */
    private EnumRadioButtons<MethodCallRecordingType> recordingTypeSelector;
    private JCheckBox nativeSamplingCheckBox;
    private JSpinner asyncBufferSpinner;
    private JSpinner samplingFrequencySpinner;
    private JCheckBox noFiltersCheckBox;
    private JCheckBox lineNumbersCheckBox;
    private JCheckBox userInitCheckBox;

    public MethodCallRecordingSettings(SettingsHost host) {
        super(host);
        initComponents();
    }

    @Override
    public String getViewTitle() {
        return TITLE;
    }

    /**
     * Each setting follows the same order: read the control, pass the new value and the stored
     * value to checkChanged, then store the new value. Comparing before the setter matters,
     * because afterwards the session config would already hold the new value and both arguments
     * would be equal.
     */
    @Override
    protected boolean applySettings() {
        SessionConfig sessionConf = getHost().getSessionConf();

        MethodCallRecordingType selRecType = recordingTypeSelector.getSelected();
        checkChanged(selRecType, sessionConf.getMethodCallRecordingType());
        sessionConf.setMethodCallRecordingType(selRecType);

        boolean selNativeSampling = nativeSamplingCheckBox.isSelected();
        checkChanged(selNativeSampling, sessionConf.isAsyncNativeSampling());
        sessionConf.setAsyncNativeSampling(selNativeSampling);

        // The spinner value is cast to Integer, so the spinner model must hold Integer values; any
        // other number type would throw a ClassCastException here.
        int selAsyncBufferSize = (Integer) GuiUtils.getSpinnerValue(asyncBufferSpinner);
        checkChanged(selAsyncBufferSize, sessionConf.getAsyncBufferPercentage());
        sessionConf.setAsyncBufferPercentage(selAsyncBufferSize);

        int selSamplingFrequency = (Integer) GuiUtils.getSpinnerValue(samplingFrequencySpinner);
        checkChanged(selSamplingFrequency, sessionConf.getSamplingFrequency());
        sessionConf.setSamplingFrequency(selSamplingFrequency);

        boolean selDisableFilters = noFiltersCheckBox.isSelected();
        checkChanged(selDisableFilters, sessionConf.isSamplingNoFilters());
        sessionConf.setSamplingNoFilters(selDisableFilters);

        boolean lineNumbersSel = lineNumbersCheckBox.isSelected();
        checkChanged(lineNumbersSel, sessionConf.isLineNumbers());
        sessionConf.setLineNumbers(lineNumbersCheckBox.isSelected());

        // For an existing session the stored user-init flag is neither compared nor written, so it
        // keeps its old value.
        if (getHost().isNewSession()) {
            checkChanged(userInitCheckBox.isSelected(), sessionConf.isUserInitRequired());
            sessionConf.setUserInitRequired(userInitCheckBox.isSelected());
        }


        return true;
    }

    @Override
    public void loadSettings() {
        // Covers the same controls as applySettings, so a load followed by an apply with no edits
        // writes back the values that were read.
        SessionConfig sessionConf = getHost().getSessionConf();

        recordingTypeSelector.setSelected(sessionConf.getMethodCallRecordingType());
        samplingFrequencySpinner.setValue(sessionConf.getSamplingFrequency());
        noFiltersCheckBox.setSelected(sessionConf.isSamplingNoFilters());
        nativeSamplingCheckBox.setSelected(sessionConf.isAsyncNativeSampling());
        asyncBufferSpinner.setValue(sessionConf.getAsyncBufferPercentage());
        lineNumbersCheckBox.setSelected(sessionConf.isLineNumbers());
        if (getHost().isNewSession()) {
            userInitCheckBox.setSelected(sessionConf.isUserInitRequired());
        }
    }

    /**
     * Reads the current radio selection directly, so it can differ from the stored session value
     * until applySettings has run.
     */
    public MethodCallRecordingType getSelectedRecordingType() {
        return recordingTypeSelector.getSelected();
    }

    /**
     * Order matters: controls must exist before layout adds them to panels, and the enabled-state
     * bindings look up per-type buttons, which are added to the selector during layout by
     * addRecordingTypeOption.
     */
    private void initComponents() {
        createControls();
        layoutPanels();
        updateEnabledState();
    }

    private void createControls() {
        // The selector is built from all constants of MethodCallRecordingType; buttons are placed
        // on the panel later, one for each addRecordingTypeOption call.
        recordingTypeSelector = new EnumRadioButtons<MethodCallRecordingType>(MethodCallRecordingType.values());

        nativeSamplingCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.native.sampling.checkbox"));
        nativeSamplingCheckBox.setName(ASYNC_NATIVE_CHECKBOX_NAME);

        asyncBufferSpinner = createSpinner(4, 10, ASYNC_BUFFER_SPINNER_NAME);

        noFiltersCheckBox = new JCheckBox(FrontendMessages.getMessage("disable.filters.for.sampling.checkbox"));
        noFiltersCheckBox.setName(SAMPLING_NO_FILTERS_CHECKBOX_NAME);

        samplingFrequencySpinner = createSpinner(3, 1, SAMPLING_FREQUENCY_SPINNER_NAME);

        lineNumbersCheckBox = new JCheckBox(FrontendMessages.getMessage("record.line.numbers.checkbox"));
        lineNumbersCheckBox.setName(LINE_NUMBERS_CHECKBOX_NAME);
        userInitCheckBox = new JCheckBox(FrontendMessages.getMessage("confirm.method.call.recording.type.checkbox"));
        userInitCheckBox.setName(USER_INIT_CHECKBOX_NAME);

    }

    private void layoutPanels() {
        // One growing column that wraps after each component, so the three group panels stack
        // vertically and growx stretches each to the full width.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));

        add(createRecordingTypePanel(), "growx");

        add(createSamplingOptionsPanel(), "growx");


        add(createLineNumbersPanel(), "growx");
    }

    private void updateEnabledState() {
        // Binds the enabled state of the two async-only controls to the async sampling button.
        SwingLafUtils.bindEnabled(nativeSamplingCheckBox, recordingTypeSelector.getButton(MethodCallRecordingType.ASYNC_SAMPLING));
        SwingLafUtils.bindEnabled(asyncBufferSpinner, recordingTypeSelector.getButton(MethodCallRecordingType.ASYNC_SAMPLING));
        // The two common sampling options are bound to the instrumentation button's model instead,
        // with the two boolean flags setting how its selection maps to their state; the group's
        // info text says these options apply to both sampling types.
        GuiUtils.bindToToggleFull(noFiltersCheckBox, recordingTypeSelector.getButtonModel(MethodCallRecordingType.INSTRUMENTATION), true, false);
        GuiUtils.bindToToggleFull(samplingFrequencySpinner, recordingTypeSelector.getButtonModel(MethodCallRecordingType.INSTRUMENTATION), true, false);
    }

    private JPanel createRecordingTypePanel() {
        JPanel recordingTypePanel = GuiUtils.createPanel(FrontendMessages.getMessage("method.call.recording.type.title"));
        recordingTypePanel.setName(RECORDING_TYPE_PANEL_NAME);
        recordingTypePanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        // The warning icon and the trade-offs note share one row through split, and wrap para
        // leaves a paragraph gap before the next row.
        recordingTypePanel.add(new JLabel(WARNING_ICON), "split, gapright para");
        recordingTypePanel.add(new MultiLineLabel(MethodCallRecordingPanels.tradeOffsNote).getComponent(), "growx, wrap para");

        // Placed only for a new session, matching the new-session checks in loadSettings and
        // applySettings.
        if (getHost().isNewSession()) {
            recordingTypePanel.add(userInitCheckBox, "wrap para");
        }

        addRecordingTypeOption(MethodCallRecordingType.INSTRUMENTATION, recordingTypePanel);
        addRecordingTypeOption(MethodCallRecordingType.SAMPLING, recordingTypePanel);

        addRecordingTypeOption(MethodCallRecordingType.ASYNC_SAMPLING, recordingTypePanel);
        // Indented by INDENT directly under the async sampling option, which is added just before
        // it.
        HelpDecorator.addWithHelp(nativeSamplingCheckBox, "gapleft " + INDENT, recordingTypePanel,
                FrontendMessages.getText("method.call.recording.async.native.sampling",
                "With async sampling, native libraries can be sampled as well. If selected, native nodes will be added below the Java nodes. " +
                        "The class aggregation level groups native nodes by library and you can use the remove feature " +
                        "in the call tree views to exclude unwanted native libraries.<p>Enabling native sampling is only " +
                        "recommended if you specifically want to analyze a problem in native code.</p>"));
        // The help text is attached to the whole buffer panel, and the spinner inside it is passed
        // as a related component of that help decoration.
        HelpDecorator.addWithHelp(createBufferPanel(), "gapleft " + INDENT, recordingTypePanel,
                FrontendMessages.getText("method.call.recording.async.native.sampling.buffer",
                "For async sampling, a fixed buffer has to be pre-allocated for each thread. " +
                "An optimal size for this buffer is chosen by ZendeNo based on the physical memory of the machine." +
                "<p>If the buffer is too small, samples will be discarded and you will see a corresponding notification above the call tree. " +
                "To avoid this, you can increase the relative size of the buffers. " +
                "The default setting is 100%.</p>")).addRelatedComponents(new JComponent[]{asyncBufferSpinner});
        return recordingTypePanel;
    }

    private JPanel createBufferPanel() {
        // The size label, spinner and percent label share one row; both labels and the panel
        // itself have their enabled state bound to the spinner, so the whole row follows whatever
        // enables or disables the spinner.
        JPanel bufferPanel = new JPanel(new MigLayout("insets 0"));
        JLabel sizeLabel = new JLabel(FrontendMessages.getMessage("async.buffer.size.label"));
        bufferPanel.add(SwingLafUtils.bindEnabled(sizeLabel, asyncBufferSpinner));
        bufferPanel.add(asyncBufferSpinner);
        JLabel percentLabel = new JLabel(" %");
        bufferPanel.add(SwingLafUtils.bindEnabled(percentLabel, asyncBufferSpinner));
        return SwingLafUtils.bindEnabled(bufferPanel, asyncBufferSpinner);
    }

    private JPanel createSamplingOptionsPanel() {
        JPanel groupPanel = GuiUtils.createPanelWithInfo(FrontendMessages.getMessage("common.options.for.sampling.title"),
                FrontendMessages.getMessage("options.apply.to.both.0.and.1", MethodCallRecordingType.SAMPLING, MethodCallRecordingType.ASYNC_SAMPLING));

        groupPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        // The no-filters checkbox gets its own row; the frequency label, spinner and ms suffix
        // share the next row through split, with both labels bound to the spinner's enabled state.
        groupPanel.add(noFiltersCheckBox, "gapleft " + INDENT);
        JLabel samplingFrequencyLabel = new JLabel(FrontendMessages.getMessage("sampling.frequency.label"));
        groupPanel.add(SwingLafUtils.bindEnabled(samplingFrequencyLabel, samplingFrequencySpinner), "split, gapleft " + INDENT);
        groupPanel.add(samplingFrequencySpinner);
        JLabel msLabel = new JLabel(MS_SUFFIX);
        groupPanel.add(SwingLafUtils.bindEnabled(msLabel, samplingFrequencySpinner));
        return groupPanel;
    }

    /**
     * Adds the type's radio button to the given panel, then an indented, full-width description
     * panel for that type; the panel's wrap layout puts them on separate rows.
     */
    private void addRecordingTypeOption(MethodCallRecordingType recordingType, JPanel groupPanel) {
        recordingTypeSelector.addButton(groupPanel, recordingType);
        groupPanel.add(MethodCallRecordingPanels.createPanel(recordingType, TooltipMode.DIRECT), "gapleft " + INDENT + ", growx");
    }

    private JPanel createLineNumbersPanel() {
        JPanel lineNumbersPanel = GuiUtils.createPanel(FrontendMessages.getMessage("line.numbers.title"));
        lineNumbersPanel.setLayout(new MigLayout("insets 0, wrap"));
        // This checkbox is not bound to any recording type in updateEnabledState, so its enabled
        // state does not change with the selected type.
        HelpDecorator.addWithHelp(lineNumbersCheckBox, lineNumbersPanel,
                FrontendMessages.getText("method.call.recording.line.numbers",
                "If the aggregation level is set to \"methods\" and a method calls another method multiple times in " +
                        "different lines of code, line number resolution will show these invocations as separate " +
                        "method nodes in the <a href=\"zendeno.cpu\">call tree</a> and the " +
                        "<a href=\"zendeno.memory\">allocation call tree</a>. " +
                        "Backtraces in the hot spots views will also show line numbers." +
                        "<p>Note that a line number can only be shown if the call to a method originates in an unfiltered class.</p>"));
        return lineNumbersPanel;
    }

}
