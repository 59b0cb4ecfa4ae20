/*
 * Builds the method call recording options panel of the profiling settings dialog and moves its
 * values between Swing widgets and the session returned by getSettingsPage().getSession2().
 * onReset copies session values into the widgets, and computeEnabled copies them back, always
 * returning true. initialize creates, lays out and wires the widgets. updateEnabledState then
 * greys out the three tracked sub-panels whenever the main enable checkbox is clear. Choosing a
 * recording type swaps the help text and moves the connector line, which SamplingLayoutListener
 * also moves whenever layout places the sampling button somewhere new.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.ConnectorLineComponent;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.session.Session;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CallTreeSettingsPanel extends AbstractOptionPanel implements ActionListener {
    private static final String HELP_ID = "zendeno.sessions.profiling.callTreeCollection";
    private static final String HELP_TEXT_PROPERTY = "instrumentationHelp";
    private JCheckBox enableCheckBox;
    private RadioButtonGroup recordingTypeGroup;
    private JLabel samplingFrequencyLabel;
    private JSpinner samplingFrequencySpinner;
    private JCheckBox disableFiltersCheckBox;
    private JLabel samplingUnitLabel;
    private ConnectorLineComponent connectorLine;
    private DetailLabel helpLabel;
    private JCheckBox requestTrackingCheckBox;
    private JCheckBox lineNumbersCheckBox;
    /**
     * Sub-panels registered through trackPanel; updateEnabledState toggles each of their direct
     * children. The enable checkbox is added outside this list, so it is never disabled and the
     * user can always turn recording back on.
     */
    private List trackedPanels = new ArrayList();

    public CallTreeSettingsPanel(ProfilingSettingsDialog aDialog) {
        super(aDialog);
        initialize();
    }

    @Override
    public void actionPerformed(ActionEvent aEvent) {
        Object source = aEvent.getSource();
        // Both the enable checkbox and the recording type buttons end up here; only a recording
        // type event changes which help text applies, while either one can change which widgets
        // should be enabled.
        if (recordingTypeGroup.containsSource(source)) {
            updateHelpText();
        }
        updateEnabledState();
    }

    @Override
    protected boolean computeEnabled() {
        // Copies every widget value into the session. Each check call receives the value still
        // stored in the session, so it has to run before the matching setter overwrites that
        // value.
        Session config = getSettingsPage().getSession2();
        boolean disableCpuProfiling = !enableCheckBox.isSelected();
        // The checkbox reads as "enable" while the session stores the inverse flag, so a selected
        // box is saved as disableCpuProfiling false.
        checkBooleanChanged(disableCpuProfiling, config.isDisableCpuProfiling());
        config.setDisableCpuProfiling(disableCpuProfiling);
        RecordingType recordingType = (RecordingType)recordingTypeGroup.getSelected();
        checkEnumChanged(recordingType, config.getInstrumentationType());
        config.setInstrumentationType(recordingType);
        // The spinner model holds Integer values, so the cast unboxes straight to the sampling
        // period in milliseconds, as the unit label shows.
        int samplingFrequency = (Integer)samplingFrequencySpinner.getValue();
        checkIntChanged(samplingFrequency, config.getSamplingFrequency());
        config.setSamplingFrequency(samplingFrequency);
        boolean noFilters = disableFiltersCheckBox.isSelected();
        checkBooleanChanged(noFilters, config.isSamplingNoFilters());
        config.setSamplingNoFilters(noFilters);
        checkBooleanChanged(lineNumbersCheckBox.isSelected(), config.isLineNumbers());
        config.setLineNumbers(lineNumbersCheckBox.isSelected());
        // probe id -9 is request tracking
        checkBooleanChanged(requestTrackingCheckBox.isSelected(), config.isProbeEnabled(-9));
        config.setProbeEnabled(-9, requestTrackingCheckBox.isSelected());
        return true;
    }

    @Override
    protected void onReset() {
        Session config = getSettingsPage().getSession2();
        // Inverts the stored disable flag, mirroring computeEnabled.
        enableCheckBox.setSelected(!config.isDisableCpuProfiling());
        recordingTypeGroup.setSelected(config.getInstrumentationType());
        samplingFrequencySpinner.setValue(config.getSamplingFrequency());
        disableFiltersCheckBox.setSelected(config.isSamplingNoFilters());
        lineNumbersCheckBox.setSelected(config.isLineNumbers());
        requestTrackingCheckBox.setSelected(config.isProbeEnabled(-9));
        // setSelected on a checkbox fires no action event, so the help text and enabled state are
        // refreshed explicitly here rather than through actionPerformed.
        updateHelpText();
        updateEnabledState();
    }

    private void initialize() {
        // The order is required: layoutPanel places the widgets createComponents made and fills
        // trackedPanels, which updateEnabledState iterates. The enable checkbox starts clear, so
        // this first call leaves every tracked sub-panel disabled until onReset loads the session.
        createComponents();
        layoutPanel();
        addListeners();
        updateEnabledState();
    }

    private void createComponents() {
        enableCheckBox = new JCheckBox("Enable method call recording");
        // One radio button per RecordingType value; the help texts below are attached to the
        // buttons as client properties, so updateHelpText can fetch the text from whichever button
        // is selected.
        recordingTypeGroup = new RadioButtonGroup(RecordingType.values());
        recordingTypeGroup
            .getButton(RecordingType.DYNAMIC_INSTRUMENTATION)
            .putClientProperty(
                "instrumentationHelp",
                "<html>When dynamic instrumentation is enabled, ZendeNo modifies "
                + "profiled classes on the fly as they are loaded by the JVM to include "
                + "profiling hooks. <b>Accuracy of non-timing related stack information</b> "
                + "(like allocation information) is high, <b>invocation counts</b> are available "
                + "and <b>Java EE payloads</b> can be annotated in the call tree, but calls "
                + "from Java core classes are not resolved. The overhead and timing accuracy "
                + "varies depending on what classes are instrumented."
            );
        recordingTypeGroup
            .getButton(RecordingType.SAMPLING)
            .putClientProperty(
                "instrumentationHelp",
                "<html>When sampling is enabled, ZendeNo inspects the call stacks of all threads "
                + "periodically. Sampling has <b>extremely low overhead</b> even without any filters. "
                + "Accuracy of non-timing related stack information (like allocation information) is low "
                + "and invocation counts are not available. Only methods that take longer than the "
                + "sampling period or methods called frequently are captured by sampling."
            );
        samplingFrequencyLabel = new JLabel("Sampling frequency: ");
        samplingFrequencySpinner = createSpinner(3, 1);
        samplingUnitLabel = new JLabel(" ms");
        disableFiltersCheckBox = new JCheckBox("Disable all filters for sampling");
        connectorLine = new ConnectorLineComponent(1);
        // A fixed 50 by 50 preferred and minimum size reserves room for the connector line beside
        // the radio buttons.
        Dimension size = new Dimension(50, 50);
        connectorLine.setPreferredSize(size);
        connectorLine.setMinimumSize(size);
        helpLabel = new DetailLabel();
        requestTrackingCheckBox = new JCheckBox("Enable request tracking");
        lineNumbersCheckBox = new JCheckBox("Record line numbers and show them in the call tree");
        lineNumbersCheckBox.setName("lineNumbers");
    }

    private JSpinner createSpinner(int aColumns, int aStepSize) {
        // Integer model with a minimum of 1, so the arrows never step to zero or below; aColumns
        // only sets the editor width in characters, for example 3 fits values up to 999.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        model.setStepSize(aStepSize);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setColumns(aColumns);
        return spinner;
    }

    private void layoutPanel() {
        // A single growing column with wrap puts each added component on its own full-width row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));
        add(enableCheckBox);
        add(trackPanel(createRecordingPanel()), "growx");
        add(trackPanel(createRequestTrackingPanel()), "growx");
        add(trackPanel(createLineNumbersPanel()), "growx");
        FrontendUtil.enableHelp(this, "zendeno.sessions.profiling.callTreeCollection");
    }

    private JPanel trackPanel(JPanel aPanel) {
        // Registers the panel for updateEnabledState and hands it back, so the call can be nested
        // inside add.
        trackedPanels.add(aPanel);
        return aPanel;
    }

    private void addListeners() {
        enableCheckBox.addActionListener(this);
        recordingTypeGroup.addActionListener((ActionListener)this);
    }

    private JPanel createRecordingPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Method Call Recording Type");
        // Column 0 holds the radio buttons and sampling options, column 1 the connector line and
        // column 2 the help label. The line and the label both span all rows, so the help text
        // sits beside the whole group.
        panel.setLayout(new MigLayout("insets 0", "[][]5[grow]", "[][][][al base]"));
        panel.add(recordingTypeGroup.getButton(RecordingType.DYNAMIC_INSTRUMENTATION));
        panel.add(connectorLine, "spany, growy");
        // Provisional positions until the sampling button has real coordinates; the listener added
        // next recomputes them once layout moves that button.
        connectorLine.setStartPosition(10);
        connectorLine.setEndPosition(30);
        recordingTypeGroup.getButton(RecordingType.SAMPLING).addComponentListener(new SamplingLayoutListener(this));
        panel.add(helpLabel, "spany, grow");
        panel.add(recordingTypeGroup.getButton(RecordingType.SAMPLING), "newline");
        // Indenting by radioButtonWidth lines the sampling sub-options up with the text of the
        // sampling radio button.
        panel.add(disableFiltersCheckBox, "newline, gapleft "+radioButtonWidth);
        // split keeps the label, the spinner and the unit label in one cell so they read as a
        // single line.
        panel.add(samplingFrequencyLabel, "newline, split, gapleft "+radioButtonWidth);
        panel.add(samplingFrequencySpinner);
        panel.add(samplingUnitLabel, "gapbottom 40");
        return panel;
    }

    private JPanel createRequestTrackingPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Request Tracking");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]para[]"));
        panel.add(
            new DetailLabel(
                "Request tracking connects <b>call sites</b> with <b>execution sites</b> "
                + "in multi-threaded programming. You can change request tracking settings "
                + "in the session startup dialog amd with the corresponding tool bar button."
            ),
            "growx"
        );
        panel.add(requestTrackingCheckBox, "split");
        return panel;
    }

    private JPanel createLineNumbersPanel() {
        JPanel panel = SwingUtils.createTitledPanel("Line Numbers");
        panel.setLayout(new MigLayout("insets 0, wrap"));
        panel.add(lineNumbersCheckBox);
        return panel;
    }

    private void updateEnabledState() {
        // Clearing the enable checkbox disables every direct child of each tracked panel;
        // components nested inside those children are not visited.
        boolean enabled = enableCheckBox.isSelected();
        Iterator iterator = trackedPanels.iterator();
        while (iterator.hasNext()) {
            JPanel panel = (JPanel)iterator.next();
            int count = panel.getComponentCount();
            for (int index = 0; index < count; index++) {
                panel.getComponent(index).setEnabled(enabled);
            }

        }

        // This pass must come after the loop. The four sampling widgets are direct children of the
        // recording panel, so otherwise the loop would leave them enabled even with dynamic
        // instrumentation selected. Example: enable checked and dynamic instrumentation selected
        // gives enabled true but samplingEnabled false, so only these four end up greyed out.
        boolean samplingEnabled = enabled && recordingTypeGroup.isSelected(RecordingType.SAMPLING);
        samplingFrequencyLabel.setEnabled(samplingEnabled);
        samplingFrequencySpinner.setEnabled(samplingEnabled);
        samplingUnitLabel.setEnabled(samplingEnabled);
        disableFiltersCheckBox.setEnabled(samplingEnabled);
    }

    private void updateHelpText() {
        // The line is moved first so it points at the newly selected button, then the text that
        // createComponents stored under the instrumentationHelp key is shown.
        repositionSlider();
        JRadioButton selectedButton = (JRadioButton)recordingTypeGroup.getSelectedButton();
        String helpText = (String)selectedButton.getClientProperty("instrumentationHelp");
        helpLabel.setText(helpText);
    }

    // Aligns the connector line between the selected button and the sampling button.
    final void repositionSlider() {
        JRadioButton selectedButton = (JRadioButton)recordingTypeGroup.getSelectedButton();
        JRadioButton samplingButton = recordingTypeGroup.getButton(RecordingType.SAMPLING);
        // Each position is the button's y minus half its height minus 1; a button at y 40 with
        // height 20 gives 40 - 10 - 1 = 29. The end follows the sampling button and the start
        // follows the selected one, so with sampling selected both ends coincide.
        connectorLine.setEndPosition(samplingButton.getY() - samplingButton.getHeight() / 2 - 1);
        connectorLine.setStartPosition(selectedButton.getY() - selectedButton.getHeight() / 2 - 1);
    }
}
