/*
 * Shows and edits the profiling session's auto-tuning thresholds, CPU time measurement type,
 * exceptional method run settings and call tree splitting cap. The constructor builds the widgets,
 * lays them out in four titled sections and wires the enable checkbox. loadSettings copies each
 * value from the dialog's SessionConfig into its widget and then refreshes which auto-tuning
 * controls are enabled. applyChanges goes the other way: for each widget it reports the old and
 * new value through recordChange, then writes the new value into the same SessionConfig. The
 * enable checkbox only toggles the direct children of autoTuneContentPanel; every other section
 * stays editable.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.recording.TimeType;
import com.zendeno.frontend.selector.threads.ThreadStatusChooser;
import com.zendeno.frontend.session.SessionAwarePanel;
import com.zendeno.settings.SessionConfig;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class AutoTuningPanel extends SessionAwarePanel {
    /**
     * These public names are set on the components with setName, so other code can find each
     * component by name.
     */
    public static final String autoTuneCheckBoxName = "autoTuneInstrumentationCheckBox";
    public static final String autoTunePerMilleSpinnerName = "autoTunePerMilleSpinner";
    public static final String autoTuneMaxAverageSpinnerName = "autoTuneMaxAverageSpinner";
    public static final String exceptionalCapSpinnerName = "exceptionalCapSpinner";
    public static final String splittingCapSpinnerName = "splittingCapSpinner";
    public static final String exceptionalMethodsPanelName = "exceptionalMethodsPanel";
    public static final String autoTunePanelName = "autoTunePanel";

    /**
     * These keys are embedded as href values in the HTML help text of the ComponentGroup and
     * describeLearnMore links.
     */
    private static final String autoTuningDocLink = "zendeno.callTree.autoTuning";
    private static final String methodStatisticsDocLink = "zendeno.advancedCpu.methodStatistics";
    private static final String callTreeSplittingDocLink = "zendeno.callTree.splitting";

    private JCheckBox enableCheckBox;
    private JSpinner perMilleSpinner;
    private JSpinner maxAverageSpinner;

    private RadioButtonGroup<TimeType> cpuTimeSelector;

    private JSpinner exceptionalCapSpinner;
    private ThreadStatusChooser timeTypeCombo;
    private JSpinner splittingCapSpinner;
    /**
     * Holds the two threshold rows and their explanatory text, and is the only panel switched on
     * and off by the enable checkbox; it stays null until layoutComponents runs
     * createAutoTunePanel.
     */
    private JPanel autoTuneContentPanel;

    /**
     * Constructor for the auto-tuning panel.
     *
     * @param session the profiling settings dialog context in which to load the auto-tuning panel
     */
    public AutoTuningPanel(ProfilingSettingsDialog session) {
        super(session);
        // Widgets must exist before they are laid out, because the layout methods add the fields
        // directly.
        buildUi();
    }

    /**
     * Applies changes to the profiling settings dialog for the auto-tuning panel.
     *
     * @return true, since the settings are applied
     */
    @Override
    protected boolean applyChanges() {
        SessionConfig sessionConf = getPage().getSessionConf();

        // Each setting follows the same order: read the widget, call recordChange with the new
        // value and the value still in the config, then call the setter. Calling the setter first
        // would make both recordChange arguments equal.
        boolean b = enableCheckBox.isSelected();
        recordChange(b, sessionConf.isAutoTuneEnabled());
        sessionConf.setAutoTuneEnabled(b);

        // The spinner value is cast to Integer, so a spinner whose model held another Number type
        // would throw ClassCastException here.
        int perMille = (Integer) perMilleSpinner.getValue();
        recordChange(perMille, sessionConf.getAutoTunePerMille());
        sessionConf.setAutoTunePerMille(perMille);

        int maxAverage = (Integer) maxAverageSpinner.getValue();
        recordChange(maxAverage, sessionConf.getAutoTuneMaxAverage());
        sessionConf.setAutoTuneMaxAverage(maxAverage);

        TimeType timeType = cpuTimeSelector.getSelected();
        recordChange(timeType, sessionConf.getCpuTimeType());
        sessionConf.setCpuTimeType(timeType);

        int exceptionalMethodCap = (Integer) exceptionalCapSpinner.getValue();
        recordChange(exceptionalMethodCap, sessionConf.getExceptionalMethodCap());
        sessionConf.setExceptionalMethodCap(exceptionalMethodCap);

        // The chooser's status is stored as its numeric id; loadSettings turns the id back into a
        // ThreadStatus2 with fromId.
        int timeTypeId = timeTypeCombo.getStatus().getId();
        recordChange(timeTypeId, sessionConf.getExceptionalTimeTypeId());
        sessionConf.setExceptionalTimeTypeId(timeTypeId);

        int splittingCap = (Integer) splittingCapSpinner.getValue();
        recordChange(splittingCap, sessionConf.getSplittingCap());
        sessionConf.setSplittingCap(splittingCap);

        // No value is checked here, so every call reports success.
        return true;
    }

    /**
     * Loads the settings for the auto-tuning panel.
     */
    @Override
    protected void loadSettings() {
        SessionConfig sessionConf = getPage().getSessionConf();

        enableCheckBox.setSelected(sessionConf.isAutoTuneEnabled());
        perMilleSpinner.setValue(sessionConf.getAutoTunePerMille());
        maxAverageSpinner.setValue(sessionConf.getAutoTuneMaxAverage());

        cpuTimeSelector.setSelected(sessionConf.getCpuTimeType());

        exceptionalCapSpinner.setValue(sessionConf.getExceptionalMethodCap());
        // Converts the stored id back into a status object so the chooser can select the matching
        // entry.
        timeTypeCombo.setSelectedItem(ThreadStatus2.fromId(sessionConf.getExceptionalTimeTypeId()));

        splittingCapSpinner.setValue(sessionConf.getSplittingCap());

        // Needed because setSelected on a JCheckBox does not fire an ActionEvent, so the listener
        // added in addListeners does not run when settings are loaded.
        updateEnabledState();
    }

    /**
     * Builds the components of the auto-tuning panel.
     */
    private void buildUi() {
        // The order matters: layoutComponents assigns autoTuneContentPanel, which the listener
        // added last relies on through updateEnabledState.
        createComponents();
        layoutComponents();
        addListeners();
    }

    /**
     * Creates the components on the auto-tuning panel.
     */
    private void createComponents() {
        enableCheckBox = new JCheckBox("Enable auto-tuning");
        enableCheckBox.setName(autoTuneCheckBoxName);
        perMilleSpinner = createSpinner(3, 1, autoTunePerMilleSpinnerName);
        maxAverageSpinner = createSpinner(6, 100, autoTuneMaxAverageSpinnerName);

        cpuTimeSelector = new RadioButtonGroup<TimeType>(TimeType.values());

        exceptionalCapSpinner = createSpinner(6, 1, exceptionalCapSpinnerName);
        timeTypeCombo = new ThreadStatusChooser();

        splittingCapSpinner = createSpinner(20, splittingCapSpinnerName);
    }

    /**
     * Adds the listeners to the components on the auto-tuning panel.
     */
    private void addListeners() {
        // Runs only on user clicks or doClick; changes made in code go through loadSettings, which
        // calls updateEnabledState itself.
        enableCheckBox.addActionListener(e -> updateEnabledState());
    }

    /**
     * Load the enabled status for the components on the auto-tuning panel.
     */
    private void updateEnabledState() {
        boolean enabled = enableCheckBox.isSelected();

        // Only direct children are toggled. Swing's setEnabled on a container does not reach
        // nested components, so a control placed inside a sub-panel here would stay enabled.
        int count = autoTuneContentPanel.getComponentCount();
        for (int i = 0; i < count; i++) {
            autoTuneContentPanel.getComponent(i).setEnabled(enabled);
        }
    }

    /**
     * Positions the components on the auto-tuning panel.
     */
    private void layoutComponents() {
        // One growing column with wrap puts each of the four titled sections on its own row at
        // full width.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));

        add(createAutoTunePanel(),
            "growx");
        add(createTimeSettingsPanel(),
            "growx");
        add(createExceptionalPanel(),
            "growx");
        add(createSplittingPanel(),
            "growx");
    }

    /**
     * Creates the auto-tune panel
     *
     * @return the auto-tune panel
     */
    private JPanel createAutoTunePanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Auto-Tuning For Instrumentation");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));

        panel.add(enableCheckBox, "split 2");
        panel.add(new ComponentGroup("To learn more about auto-tuning, see the <a "
                                             + "href=\"" + autoTuningDocLink + "\">corresponding "
                                             + "chapter</a> in the documentation.", new JComponent[]{enableCheckBox}));

        autoTuneContentPanel = createAutoTuneContentPanel();
        // The left gap of CHECKBOX_WIDTH indents the threshold block so it lines up under the
        // checkbox text rather than the box.
        panel.add(autoTuneContentPanel, "gapleft " + CHECKBOX_WIDTH + ", growx");

        panel.setName(autoTunePanelName);
        return panel;
    }

    /**
     * Creates the auto-tune content panel.
     *
     * @return the auto-tune content panel.
     */
    private JPanel createAutoTuneContentPanel() {
        // The row constraints give four rows: intro text, the two condition rows, and the closing
        // note, with paragraph gaps after the intro and before the note.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para[][]para[]"));

        panel.add(new HtmlTextPane("<html>A method is an <b>overhead hot spot</b> and will be suggested for "
                                           + "inclusion into the <b>list of ignored methods</b>, if both "
                                           + "of the following conditions are true:"),
                  "spanx, wrap, growx");

        // "split" without a count keeps label, spinner and unit label in one cell until the "wrap"
        // on the third component. A value of 5 per mille means the method's total time must exceed
        // 0.5% of the entire total time.
        panel.add(new JLabel("1. The total time of the method is more than "), "split");
        panel.add(perMilleSpinner);
        panel.add(new JLabel(" per mille of the entire total time"), "wrap");

        panel.add(new JLabel("2. The average time of the method is less than "), "split");
        panel.add(maxAverageSpinner);
        // The escape is the micro sign, so this label reads " µs" after the average-time spinner.
        panel.add(new JLabel(" \u00b5s"), "wrap");

        panel.add(new PlainTextArea("Auto-tuning is only performed if the method call recording type is set to "
                                            + "\"Instrumentation\" on the \"Method call recording\" tab."),
                  "growx");

        return panel;
    }

    /**
     * Creates the time settings panel.
     *
     * @return the time settings panel.
     */
    private JPanel createTimeSettingsPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Time Settings");
        // A label column, an unrelated gap, then a growing column; the first row is aligned on the
        // text baseline so the label lines up with the first radio button.
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]", "[al base]0[]"));

        panel.add(new JLabel("CPU time measurement:"));
        cpuTimeSelector.layoutInto(panel, null, "skip|", "skip|");

        return panel;
    }

    /**
     * Creates the exceptional methods panel.
     *
     * @return the exceptional methods panel.
     */
    private JPanel createExceptionalPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Exceptional Method Run Recording");
        panel.setName(exceptionalMethodsPanelName);
        // The label goes in the first column; the spinner and its help group share the second
        // column's cell through "split 2", and wrap moves the next label to a new row.
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]", "[][]"));
        panel.add(new JLabel("Maximum number of separately recorded method runs:"));
        panel.add(exceptionalCapSpinner,
                  "split 2");
        panel.add(new ComponentGroup(ComponentGroup.describeLearnMore("exceptional method recording", methodStatisticsDocLink),
                                     new JComponent[]{exceptionalCapSpinner,
                                     timeTypeCombo}));
        panel.add(new JLabel("Time type for determining exceptional method runs:"));
        panel.add(timeTypeCombo);
        return panel;
    }

    /**
     * Creates the splitting panel.
     *
     * @return the splitting panel.
     */
    private JPanel createSplittingPanel() {
        JPanel panel = SwingLafUtils.createTitledPanel("Call Tree Splitting");
        // Same two-column scheme as the exceptional section: the label on the left, the spinner
        // and help text sharing the right cell.
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]"));
        panel.add(new JLabel("Maximum number of splits:"));
        panel.add(splittingCapSpinner, "split 2");
        panel.add(new ComponentGroup(
                "When the number of method splits is exceeded for a particular splitting type, further splits are "
                        + "consolidated with a description of <tt>[capped nodes]</tt>.<p>" + ComponentGroup.describeLearnMore("call tree splitting",
                                                                                                                              callTreeSplittingDocLink)
                        + "</p>",
                new JComponent[]{exceptionalCapSpinner,
                timeTypeCombo}));

        return panel;
    }
}
