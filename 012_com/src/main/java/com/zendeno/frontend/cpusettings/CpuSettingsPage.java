/*
 * Shows and edits the CPU profiling settings of the session or template that the owning dialog has
 * selected. The constructor builds, lays out and wires the controls. onCreated copies the selected
 * session's values into them, and isInputValid writes the control values back. Action events from
 * the recording checkbox and the recording-mode radio buttons re-run updateEnabledState, which
 * keeps the sampling-only controls usable only while recording is on and sampling is chosen. The
 * help pane on the right shows HTML text stored on the selected mode button, and the connector's
 * offsets follow the button positions.
 */
package com.zendeno.frontend.cpusettings;

import com.zendeno.frontend.FrontendUtil;

import com.app.ui.ElbowConnector;
import com.app.ui.EnumRadioGroup;
import com.app.ui.HtmlTextPane;
import com.app.ui.LookAndFeelUtils;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.core.comm.settings.CpuTimeMode;
import com.zendeno.core.comm.settings.RecordingType;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.classpath.SettingsEditorBase;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class CpuSettingsPage extends SettingsEditorBase implements ActionListener
{
    // static variables ------------------------------------------------------

    private static final String SETTINGS_KEY = "zendeno.sessions.profiling.cpu";
    /**
     * Client-property key under which each recording-mode radio button carries its own HTML help
     * text; updateHelpText reads it back from whichever button is selected.
     */
    private static final String HELP_PROPERTY = "instrumentationHelp";

    // variables for controls ------------------------------------------------

    private JCheckBox          recordingEnabledBox;
    private EnumRadioGroup<RecordingType> recordingModeGroup;
    private JLabel             samplingFrequencyLabel;
    private JSpinner           samplingSpinner;
    private JCheckBox          disableFiltersBox;
    private JLabel             msLabel;
    /**
     * Sits in its own column between the mode buttons and the help pane; its two offsets are
     * recomputed from button positions in updateSliderBounds.
     */
    private ElbowConnector     indicatorSlider;

    private HtmlTextPane       helpTextArea;

    private JCheckBox                       lineNumbersBox;

    private JLabel                          cpuTimeLabel;
    private EnumRadioGroup<CpuTimeMode> cpuTimeModeGroup;

    // constructors ----------------------------------------------------------

    public CpuSettingsPage(ProfilingSettingsDialog dlg)
    {
        super(dlg);
        // Only builds the controls here; they show no session values until onCreated runs.
        initialize();
    }

    // implementation of ActionListener interface ----------------------------

    /**
     * <p>
     * A broadcaster has generated an action event. This method is called
     * to notify the listener.
     * </p>
     *
     * @param e
     *           the generated event
     */

    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        // Only a recording-mode button changes which help text applies, so the enabled-state
        // checkbox alone does not reload the help pane.
        if (recordingModeGroup.containsButton(source)) {
            updateHelpText();
        }
        // Runs for every event, because both the checkbox and the mode choice decide which
        // controls are enabled.
        updateEnabledState();
    }

    // public methods --------------------------------------------------------

    /**
     * <p> To an existing session or the session template (depending on whether a session
     * configuration or templates display is active), propagate the settings that the user
     * has made on this page. </p>
     *
     * @return true if no problems were detected, false to keep the dialog open
     */

    public boolean isInputValid()
    {
        // Reads each control and stores it in the selected session, where the method-call flag
        // lives directly on the session and the rest on its CPU profiling config.
        SessionConfig2  session = getSettings().getSelection();
        ProfilingSettings cpu = session.getCpuProfilingConfig();

        // Method call recording

        boolean val = !recordingEnabledBox.isSelected();
        // The checkbox means enabled while the session stores disabled, so the value is inverted.
        // The change hook gets the old value before the setter overwrites it, so these two calls
        // must stay in this order; the same pattern repeats below.
        onBooleanChanged(val, session.isMethodCallRecordingDisabled());
        session.setMethodCallRecordingDisabled(val);

        // Recording type

        RecordingType recordingType = recordingModeGroup.getSelectedKey();
        onEnumChanged(recordingType, cpu.getRecordingType());
        cpu.setRecordingType(recordingType);

        // Sampling frequency

        int samplingFrequency =
            ((Integer) samplingSpinner.getValue()).intValue();
        // The cast holds because the spinner's default number model works with Integer values.
        onIntChanged(samplingFrequency, cpu.getSamplingFrequency());
        cpu.setSamplingFrequency(samplingFrequency);

        // Ignore filters for sampling

        boolean disableFilters = disableFiltersBox.isSelected();
        onBooleanChanged(disableFilters, cpu.isFiltersDisabledForSampling());
        cpu.setFiltersDisabledForSampling(disableFilters);

        // Record line numbers

        boolean recordLineNumbers = lineNumbersBox.isSelected();
        onBooleanChanged(recordLineNumbers, cpu.isRecordLineNumbers());
        cpu.setRecordLineNumbers(recordLineNumbers);

        // CPU time mode

        CpuTimeMode cpuTimeMode = cpuTimeModeGroup.getSelectedKey();
        onEnumChanged(cpuTimeMode, cpu.getCpuTimeMode());
        cpu.setCpuTimeMode(cpuTimeMode);
        // Every value is accepted as entered, so this page never keeps the dialog open.
        return true;
    }

    /**
     * Handle a change of the selected session or template. Display the settings
     * that are assigned to the selected session.
     */

    protected void onCreated()
    {
        // Calling setSelected and selectKey from code does not raise the action events handled in
        // actionPerformed, so the help text and enabled state are refreshed explicitly at the end.
        SessionConfig2 session = getSettings().getSelection();
        ProfilingSettings cpu = session.getCpuProfilingConfig();

        recordingEnabledBox.setSelected(!session.isMethodCallRecordingDisabled());
        recordingModeGroup.selectKey(cpu.getRecordingType());
        samplingSpinner.setValue(cpu.getSamplingFrequency());
        disableFiltersBox.setSelected(cpu.isFiltersDisabledForSampling());
        lineNumbersBox.setSelected(cpu.isRecordLineNumbers());
        cpuTimeModeGroup.selectKey(cpu.getCpuTimeMode());
        updateHelpText();
        updateEnabledState();
    }

    // private methods -------------------------------------------------------

    /**
     * Create, arrange and wire up the controls of the page.
     */

    private void initialize()
    {
        // Layout needs the components to exist, and listeners are added before the first
        // enabled-state pass. The help pane stays empty until onCreated or a mode change calls
        // updateHelpText.
        createComponents();
        layoutComponents();
        registerListeners();
        updateEnabledState();
    }

    /**
     * Create all controls of the page.
     */

    private void createComponents()
    {
        recordingEnabledBox = new JCheckBox("Enable method call recording");
        recordingModeGroup = new EnumRadioGroup<RecordingType>(RecordingType.values());
        // Only these two buttons receive help text; updateHelpText shows whatever text the
        // selected button holds.
        recordingModeGroup.getButton(RecordingType.DYNAMIC_INSTRUMENTATION).putClientProperty(HELP_PROPERTY,
            "<html>When dynamic instrumentation is enabled, ZendeNo modifies filtered classes on the fly as they " +
                "are loaded " +
                "by the JVM to include profiling hooks. <b>Accuracy of non-timing related stack information</b> (like allocation " +
                "information) is high, <b>invocation counts</b> are available and <b>J2EE payloads</b> can be " +
                "annotated in the call tree, but calls from Java core classes are not resolved. The overhead and timing " +
                "accuracy varies depending on what classes are instrumented.");
        recordingModeGroup.getButton(RecordingType.SAMPLING).putClientProperty(HELP_PROPERTY,
            "<html>When sampling is enabled, ZendeNo inspects the call stacks of all threads periodically. Sampling has " +
                "<b>extremely low overhead</b> even without any filters. Accuracy of non-timing related stack " +
                "information (like allocation information) is low and invocation counts are not available. Only methods " +
                "that take longer than the sampling period or methods called frequently are captured by sampling.");
        samplingFrequencyLabel = new JLabel("Sampling frequency: ");
        samplingSpinner = createSamplingSpinner();
        msLabel = new JLabel(" ms");
        disableFiltersBox = new JCheckBox("Disable all filters for sampling");
        // Fixed at 50 by 50 so the connector column keeps its width when the panel grows.
        indicatorSlider = new ElbowConnector(1);
        Dimension dim = new Dimension(50, 50);
        indicatorSlider.setPreferredSize(dim);
        indicatorSlider.setMinimumSize(dim);
        helpTextArea = new HtmlTextPane();
        lineNumbersBox = new JCheckBox("Record line numbers and show them in the call tree");
        cpuTimeLabel = new JLabel("CPU time measurement:");
        cpuTimeModeGroup = new EnumRadioGroup<CpuTimeMode>(CpuTimeMode.values());
    }

    /**
     * @return the spinner for the sampling frequency
     */

    private JSpinner createSamplingSpinner()
    {
        // Limits the frequency to 1 through 100; three text columns are enough to show "100".
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        model.setMaximum(100);
        JSpinner spinner = new JSpinner(model);
        JFormattedTextField textField =
            ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
        textField.setColumns(3);
        return spinner;
    }

    /**
     * Arrange the controls on the panel.
     */

    private void layoutComponents()
    {
        // One growing column with wrap after every component, so each section sits on its own row
        // and stretches with the page.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));
        add(recordingEnabledBox);
        add(createRecordingPanel(), "growx");
        add(createLineNumbersPanel(), "growx");
        add(createTimePanel(), "growx");
        FrontendUtil.enableHelp(this, SETTINGS_KEY);
    }

    /**
     * Register the event listeners for all components on the panel.
     */

    private void registerListeners()
    {
        recordingEnabledBox.addActionListener(this);
        recordingModeGroup.addActionListener(this);
    }

    /**
     * Create the panel for setting the method recording strategy.
     *
     * @return the panel
     */

    private JPanel createRecordingPanel()
    {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Method Call Recording Type");
        // Column 0 holds the mode buttons and indented sampling options, column 1 the connector,
        // column 2 the growing help pane; the last row aligns on the text baseline.
        panel.setLayout(new MigLayout("insets 0", "[][]5[grow]", "[][][][al base]"));
        panel.add(recordingModeGroup.getButton(RecordingType.DYNAMIC_INSTRUMENTATION), "wrap");
        panel.add(recordingModeGroup.getButton(RecordingType.SAMPLING), "wrap");
        // Indenting by the radio width lines the sampling options up with the text of the sampling
        // button above them.
        panel.add(disableFiltersBox, "gapleft " + radioWidth + ", wrap");
        // Split keeps the label, spinner and " ms" label together in one cell of column 0.
        panel.add(samplingFrequencyLabel, "split, gapleft " + radioWidth);
        panel.add(samplingSpinner);
        panel.add(msLabel, "wrap, gapbottom 40");
        // Spanning all rows in column 1 lets the connector reach from either mode button down the
        // whole panel.
        panel.add(indicatorSlider, "cell 1 0, spany, growy");
        // Starting offsets used until the first layout pass moves the sampling button.
        indicatorSlider.setFirstOffset(10);
        indicatorSlider.setSecondOffset(30);
        // When layout moves the sampling button, the offsets are recomputed from its new position.
        recordingModeGroup.getButton(RecordingType.SAMPLING).addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e)
            {
                updateSliderBounds();
            }
        });
        // The help pane spans all rows of column 2 and takes the remaining space.
        panel.add(helpTextArea, "cell 2 0, spany, grow");
        return panel;
    }

    /**
     * Create the panel for the line number setting
     *
     * @return the panel
     */

    private JPanel createLineNumbersPanel()
    {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Line Numbers");
        panel.setLayout(new MigLayout("insets 0, wrap"));
        panel.add(lineNumbersBox);
        return panel;
    }

    /**
     * Create the panel for the method recording time strategy.
     *
     * @return the panel
     */

    private JPanel createTimePanel()
    {
        JPanel panel = LookAndFeelUtils.createTitledPanel("Time Settings");
        // Label in column 0, buttons in the growing column 1, with an unrelated gap between them
        // and no gap between the two rows.
        panel.setLayout(new MigLayout("insets 0", "[]unrel[grow]", "[al base]0[]"));
        panel.add(cpuTimeLabel);
        panel.add(cpuTimeModeGroup.getButton(CpuTimeMode.ELAPSED_TIME), "wrap");
        // Skip leaves column 0 empty so the CPU time button lines up under the elapsed time
        // button.
        panel.add(cpuTimeModeGroup.getButton(CpuTimeMode.CPU_TIME), "skip, wrap");
        return panel;
    }

    /**
     * Adjust the enabled state of all controls to the current state
     */

    private void updateEnabledState()
    {
        boolean enabled = recordingEnabledBox.isSelected();
        // Example: recording enabled with dynamic instrumentation selected gives false, which
        // disables the frequency and filter controls while line numbers and time mode stay
        // enabled.
        boolean enableSampling = enabled && recordingModeGroup.isKeySelected(RecordingType.SAMPLING);
        samplingFrequencyLabel.setEnabled(enableSampling);
        samplingSpinner.setEnabled(enableSampling);
        msLabel.setEnabled(enableSampling);
        disableFiltersBox.setEnabled(enableSampling);
        // Turning recording off disables every control on the page except the recording checkbox
        // itself.
        lineNumbersBox.setEnabled(enabled);

        cpuTimeModeGroup.setButtonsEnabled(enabled);
        helpTextArea.setEnabled(enabled);
        cpuTimeLabel.setEnabled(enabled);
        recordingModeGroup.setButtonsEnabled(enabled);
    }

    /**
     * Update the additional help text that is on the right hand side of the controls.
     */

    private void updateHelpText()
    {
        // The connector offsets are refreshed first so they match the newly selected button before
        // its text is shown.
        updateSliderBounds();
        JRadioButton button = recordingModeGroup.getSelectedButton();
        helpTextArea.setText((String) button.getClientProperty(HELP_PROPERTY));
    }

    /**
     * Point the connector from the selected recording type to the help text.
     */

    private void updateSliderBounds()
    {
        JRadioButton selectedButton = recordingModeGroup.getSelectedButton();
        JRadioButton samplingButton = recordingModeGroup.getButton(RecordingType.SAMPLING);
        // The second offset follows the sampling button and the first follows the selected one, so
        // both are equal while sampling is selected; for a button at y 25 with height 20, each
        // becomes 25 - 10 - 1 = 14.
        indicatorSlider.setSecondOffset(samplingButton.getY() - samplingButton.getHeight() / 2 - 1);
        indicatorSlider.setFirstOffset(selectedButton.getY() - selectedButton.getHeight() / 2 - 1);
    }
}
