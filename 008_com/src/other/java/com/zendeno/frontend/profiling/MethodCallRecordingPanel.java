/*
 * Settings tab for method call recording: the master on/off switch, dynamic instrumentation versus
 * sampling, the sampling period, a filter bypass for sampling, request tracking and line numbers.
 * Values move between the controls and the dialog's shared FilterSettings in both directions. load
 * fills the controls and then refreshes the help text and enabled state. checkSubmittable writes
 * each control back and flags every difference before overwriting it. The master checkbox and the
 * radio group both report to actionPerformed, which keeps the sections enabled or disabled to
 * match. A TimelineBar beside the radio buttons follows the button positions, and an HtmlPane
 * shows the description stored on the selected button.
 */
package com.zendeno.frontend.profiling;

import com.sylanex.widgets.EnumRadioGroup;
import com.welneria.framework.gui.HtmlPane;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.widgets.TimelineBar;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.model.FilterSettings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class MethodCallRecordingPanel extends ProbePanelBase implements ActionListener {
    private static final String CALL_TREE_COLLECTION_KEY = "zendeno.sessions.profiling.callTreeCollection";
    /**
     * Client property name under which each recording-type radio button carries its HTML
     * description; updateHelpText reads it back from whichever button is selected.
     */
    private static final String INSTRUMENTATION_HELP_KEY = "instrumentationHelp";

    private JCheckBox enableRecordingBox;
    private EnumRadioGroup<RecordingType> recordingTypeGroup;
    private JLabel frequencyLabel;
    private JSpinner frequencySpinner;
    private JCheckBox disableFiltersBox;
    private JLabel msLabel;
    private TimelineBar timelineBar;
    private HtmlPane helpText;
    private JCheckBox requestTrackingBox;
    private JCheckBox lineNumbersBox;
    /**
     * Titled sections, collected by addSection in layout order; updateEnabledState toggles every
     * direct child of each one. The master checkbox sits outside these sections, so that loop
     * never disables it.
     */
    private List<JPanel> sectionPanels = new ArrayList<JPanel>();

    public MethodCallRecordingPanel(ProfilingSettingsDialog parentDialog) {
        super(parentDialog);
        init();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        // Only radio-group events change the description; an event from the master checkbox goes
        // straight to the enabled-state update.
        if (recordingTypeGroup.isSourceOf(source))
            updateHelpText();
        updateEnabledState();
    }

    @Override
    protected boolean checkSubmittable() {
        FilterSettings settings = getParentDialog().getSettings();

        // The checkbox says whether recording is enabled, but the settings store the opposite, so
        // the value is negated here and again in load.
        boolean recordingDisabled = !enableRecordingBox.isSelected();
        markBooleanChanged(recordingDisabled, settings.isRecordingDisabled());
        settings.setRecordingDisabled(recordingDisabled);

        RecordingType instrumentationType = recordingTypeGroup.getSelected();
        markEnumChanged(instrumentationType, settings.getInstrumentationType());
        settings.setInstrumentationType(instrumentationType);

        // The Integer cast holds because a SpinnerNumberModel built with the no-argument
        // constructor works with Integer values.
        int samplingFrequency = (Integer) frequencySpinner.getValue();
        markIntChanged(samplingFrequency, settings.getSamplingFrequency());
        settings.setSamplingFrequency(samplingFrequency);

        boolean disableFilters = disableFiltersBox.isSelected();
        markBooleanChanged(disableFilters, settings.isDisableFilters());
        settings.setDisableFilters(disableFilters);

        markBooleanChanged(lineNumbersBox.isSelected(), settings.isRecordLineNumbers());
        settings.setRecordLineNumbers(lineNumbersBox.isSelected());

        // flag index -9 holds the request tracking setting
        markBooleanChanged(requestTrackingBox.isSelected(), settings.isFlagSet(-9));
        // As with every field above, the stored flag is compared before it is overwritten.
        settings.setFlag(-9, requestTrackingBox.isSelected());

        return true;
    }

    @Override
    protected void load() {
        FilterSettings settings = getParentDialog().getSettings();

        enableRecordingBox.setSelected(!settings.isRecordingDisabled());

        recordingTypeGroup.setSelected(settings.getInstrumentationType());

        frequencySpinner.setValue(settings.getSamplingFrequency());

        disableFiltersBox.setSelected(settings.isDisableFilters());

        lineNumbersBox.setSelected(settings.isRecordLineNumbers());

        requestTrackingBox.setSelected(settings.isFlagSet(-9));

        // Both refreshes depend on the values just loaded, so they come after all the setters.
        updateHelpText();
        updateEnabledState();
    }

    /**
     * Order matters: layout adds the fields that createComponents builds, listeners attach to
     * those built components, and the first enabled-state pass needs both the checkbox and the
     * filled section list.
     */
    private void init() {
        createComponents();
        layoutComponents();
        registerListeners();
        updateEnabledState();
    }

    private void createComponents() {
        enableRecordingBox = new JCheckBox("Enable method call recording");

        recordingTypeGroup = new EnumRadioGroup<RecordingType>(RecordingType.values());
        // The description is stored on the button itself, so updateHelpText needs no lookup table
        // keyed by recording type.
        recordingTypeGroup.getButton(RecordingType.DYNAMIC_INSTRUMENTATION).putClientProperty(
                INSTRUMENTATION_HELP_KEY, "<html>When dynamic instrumentation is enabled, ZendeNo modifies "
                + "filtered classes on the fly as they are loaded by the JVM to include profiling hooks. <b>Accuracy of "
                + "non-timing related stack information</b> (like allocation information) is high, <b>invocation counts</b> are "
                + "available and <b>Java EE payloads</b> can be annotated in the call tree, but calls from Java core classes are "
                + "not resolved. The overhead and timing accuracy varies depending on what classes are instrumented.");

        recordingTypeGroup.getButton(RecordingType.SAMPLING).putClientProperty(
                INSTRUMENTATION_HELP_KEY, "<html>When sampling is enabled, ZendeNo inspects the call stacks of all "
                + "threads periodically. Sampling has <b>extremely low overhead</b> even without any filters. Accuracy "
                + "of non-timing related stack information (like allocation information) is low and invocation "
                + "counts are not available. Only methods that take longer than the sampling period or methods called "
                + "frequently are captured by sampling.");

        frequencyLabel = new JLabel("Sampling frequency: ");
        // Three visible columns and step 1; createSpinner also sets the minimum to 1.
        frequencySpinner = createSpinner(3, 1);
        msLabel = new JLabel(" ms");

        disableFiltersBox = new JCheckBox("Disable all filters for sampling");

        timelineBar = new TimelineBar(1);
        // Setting both preferred and minimum size means the layout never shrinks the bar below 50
        // by 50 pixels.
        Dimension timelineBarSize = new Dimension(50, 50);
        timelineBar.setPreferredSize(timelineBarSize);
        timelineBar.setMinimumSize(timelineBarSize);
        helpText = new HtmlPane();

        requestTrackingBox = new JCheckBox("Enable request tracking");

        lineNumbersBox = new JCheckBox("Record line numbers and show them in the call tree");
        lineNumbersBox.setName("lineNumbers");
    }

    private JSpinner createSpinner(int visibleCharacters, int stepSize) {
        // Minimum 1 and no maximum, so the down arrow stops at 1; the column count only sets the
        // width of the editor field.
        SpinnerNumberModel model = new SpinnerNumberModel();
        model.setMinimum(1);
        model.setStepSize(stepSize);
        JSpinner spinner = new JSpinner(model);
        ((JSpinner.DefaultEditor) spinner.getEditor()).
                getTextField().setColumns(visibleCharacters);
        return spinner;
    }

    private void layoutComponents() {
        // One growing column plus wrap puts the master checkbox and each section on its own
        // full-width row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));

        add(enableRecordingBox);

        // addSection records each section for updateEnabledState as it is added to the tab.
        add(addSection(createRecordingPanel()), "growx");
        add(addSection(createRequestTrackingPanel()), "growx");
        add(addSection(createLineNumbersPanel()), "growx");

        GuiHelper.enableHelp(this, CALL_TREE_COLLECTION_KEY);
    }

    private JPanel addSection(JPanel panel) {
        sectionPanels.add(panel);
        return panel;
    }

    private void registerListeners() {
        enableRecordingBox.addActionListener(this);
        // Only these two controls affect the enabled state, so only they are listened to; both
        // events end in actionPerformed.
        recordingTypeGroup.addListener(this);
    }

    private JPanel createRecordingPanel() {
        JPanel section = SwingLafUtils.createTitledPanel("Method Call Recording Type");
        // Three columns: radio buttons and sampling options, the timeline bar, and the growing
        // help pane; the fourth row aligns on the baseline.
        MigLayout layout = new MigLayout(
                "insets 0",
                "[][]5[grow]", "[][][][al base]");
        section.setLayout(layout);

        section.add(recordingTypeGroup.getButton(RecordingType.DYNAMIC_INSTRUMENTATION));
        // spany stretches the bar over every row, so it can reach from either button to the other.
        section.add(timelineBar, "spany, growy");

        // Starting bounds, used until the sampling button's first move calls updateTimelineBounds
        // with real positions.
        timelineBar.setStartY(10);
        timelineBar.setEndY(30);

        // Button Y positions are known only after layout, so every move of the sampling button
        // recomputes the bar's bounds.
        recordingTypeGroup.getButton(RecordingType.SAMPLING).addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                updateTimelineBounds();
            }
        });
        section.add(helpText, "spany, grow");
        // newline starts the second row in the first column, under the instrumentation button,
        // because the bar and the help pane already fill the other columns.
        section.add(recordingTypeGroup.getButton(RecordingType.SAMPLING), "newline");

        // The RADIO_BUTTON_WIDTH indent places the sampling-only options under the sampling
        // button's label.
        section.add(disableFiltersBox, "newline, gapleft " + RADIO_BUTTON_WIDTH);

        // split keeps the label, the spinner and the " ms" label in one cell of this row.
        section.add(frequencyLabel, "newline, split, gapleft " + RADIO_BUTTON_WIDTH);
        section.add(frequencySpinner);
        section.add(msLabel, "gapbottom 40");

        return section;
    }

    private JPanel createRequestTrackingPanel() {
        JPanel section = SwingLafUtils.createTitledPanel("Request Tracking");
        section.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[]para[]"));
        section.add(new HtmlPane("Request tracking connects <b>call sites</b> with <b>execution sites</b> in multi-threaded programming. You can change request tracking settings in the session startup dialog amd with the corresponding tool bar button."), "growx");
        section.add(requestTrackingBox, "split");
        return section;
    }

    private JPanel createLineNumbersPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Line Numbers");
        panel.setLayout(new MigLayout("insets 0, wrap"));
        panel.add(lineNumbersBox);
        return panel;
    }

    /**
     * First every control inside the sections follows the master checkbox, then the sampling-only
     * controls are set again. Example: with recording on and dynamic instrumentation selected, the
     * loop enables the spinner and the second step disables it. In the opposite order the loop
     * would overwrite the sampling rule.
     */
    private void updateEnabledState() {
        boolean instrumentationEnabled = enableRecordingBox.isSelected();
        for (JPanel sectionPanel : sectionPanels) {
            int n = sectionPanel.getComponentCount();
            for (int i = 0; i < n; i++)
                sectionPanel.getComponent(i).setEnabled(instrumentationEnabled);
        }

        // The sampling controls are enabled only when recording is on and SAMPLING is the selected
        // type.
        boolean samplingSelected = instrumentationEnabled && recordingTypeGroup.isSelected(RecordingType.SAMPLING);
        frequencyLabel.setEnabled(samplingSelected);
        frequencySpinner.setEnabled(samplingSelected);
        msLabel.setEnabled(samplingSelected);
        disableFiltersBox.setEnabled(samplingSelected);
    }

    private void updateHelpText() {
        // A new selection moves the bar's start point, so the bounds are refreshed together with
        // the text.
        updateTimelineBounds();
        JRadioButton selectedButton = recordingTypeGroup.getSelectedButton();
        helpText.setText((String) selectedButton.getClientProperty(INSTRUMENTATION_HELP_KEY));
    }

    // the bar runs from the vertical center of the selected button to that of the sampling button
    private void updateTimelineBounds() {
        JRadioButton selectedButton = recordingTypeGroup.getSelectedButton();
        JRadioButton samplingButton = recordingTypeGroup.getButton(RecordingType.SAMPLING);
        // Example: a sampling button at y=60 with height 21 gives endY 60 - 10 - 1 = 49 (integer
        // division); when sampling itself is selected, start and end are equal.
        timelineBar.setEndY(samplingButton.getY() - samplingButton.getHeight() / 2 - 1);
        timelineBar.setStartY(selectedButton.getY() - selectedButton.getHeight() / 2 - 1);
    }
}
