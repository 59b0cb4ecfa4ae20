/*
 * Edits the CPU profiling options of the session configuration obtained from the host. onActivate
 * copies each SessionConfig value into its control, and validateSettings writes every control
 * back, first reporting each difference through the note*Change methods. Construction runs
 * createComponents, then layoutPanels, then addListeners. Layout places each titled section in the
 * shared panels list, and updateEnabledState uses that list together with three checkboxes to
 * cascade enabled states: the CPU profiling box governs every section, while auto-tuning and
 * request tracking additionally govern their own sub-options.
 */
package com.zendeno.frontend.config.pages;

import com.welneria.framework.gui.EditorUiUtils;
import com.welneria.framework.gui.HelpIcon;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.HtmlTextPanel;
import com.welneria.framework.gui.SegmentedSelector;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.core.request.TimeType;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.frontend.dialogs.SettingsContext;
import com.zendeno.frontend.dialogs.SettingsPanel;
import com.zendeno.frontend.advancedcpu.MethodCallRecordingPanel;
import com.zendeno.frontend.threadselector.ThreadStatusComboBox;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

/**
 * Settings panel for CPU profiling.
 */
@SuppressWarnings("serial")
public class CpuProfilingPanel extends SettingsPanel {

    // -----------------------------------------------------------------------
    // Public class members
    // -----------------------------------------------------------------------

    public static final String methodCallRecordingName = "methodCallRecordingCheckBox";
    /**
     * Swing component names assigned to the matching controls and panels in createComponents and
     * the create*Panel methods.
     */
    public static final String autoTuneInstrumentationName = "autoTuneInstrumentationCheckBox";
    public static final String autoTunePerMilleName = "autoTunePerMilleSpinner";
    public static final String autoTuneMaxAverageName = "autoTuneMaxAverageSpinner";
    public static final String exceptionalCapName = "exceptionalCapSpinner";
    public static final String splittingCapName = "splittingCapSpinner";

    public static final String exceptionalMethodsPanelName = "exceptionalMethodsPanel";
    public static final String autoTunePanelName = "autoTunePanel";

    public static final String cpuProfilingTitle = "CPU Profiling";
    
    public static final String requestTrackingName = "requestTrackingCheckBox";
    public static final String trackExecutorFilteredName = "trackExecutorFilteredCheckBox";
    public static final String trackKotlinFilteredName = "trackKotlinFilteredCheckBox";
    public static final String instrumentNativeMethodsName = "instrumentNativeMethodsCheckBox";
    public static final String asyncThreadResolutionName = "asyncThreadResolutionCheckBox";

    /**
     * Documentation topics placed in the help icons' links; the auto-tuning one is inserted
     * directly as an href, the others through HelpIcon.documentationLink.
     */
    private static final String autoTuningLink = "zendeno.callTree.autoTuning";
    private static final String outlierDetectionLink = "zendeno.advancedCpu.outlierDetection";
    private static final String splittingLink = "zendeno.callTree.splitting";
    private static final String requestTrackingLink = "zendeno.callTree.requestTracking";

    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private JCheckBox methodCallCheckBox;
    private JCheckBox autoTuneCheckBox;
    private JSpinner perMilleSpinner;
    private JSpinner maxAverageSpinner;
    private SegmentedSelector<TimeType> cpuTimeSelector;
    private JCheckBox nativeMethodsCheckBox;
    private JCheckBox asyncThreadCheckBox;
    private JSpinner exceptionalCapSpinner;
    private ThreadStatusComboBox timeTypeSelector;
    private JSpinner splittingCapSpinner;
    /**
     * Assigned while createAutoTunePanel runs, so it is null until layoutPanels;
     * updateEnabledState handles its children separately because the panels loop does not reach
     * nested components.
     */
    private JPanel autoTuneOptionsPanel;
    /**
     * Every section registered through addPanel; updateEnabledState sets the direct children of
     * each one from the CPU profiling checkbox.
     */
    private List<JPanel> panels = new ArrayList<JPanel>();
    private JCheckBox requestTrackingCheckBox;
    private JCheckBox executorCheckBox;
    private JCheckBox kotlinCheckBox;

    
    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public CpuProfilingPanel(SettingsContext host) {
        super(host);
        // Builds and wires the controls only; their values are filled in later by onActivate.
        initComponents();
    }
    

    // -----------------------------------------------------------------------
    // Overrides in base class SettingsPanel
    // -----------------------------------------------------------------------

    @Override
    public String getTitle() {
        return cpuProfilingTitle;
    }

    @Override
    protected boolean validateSettings() {
        // Each setting follows the same order: read the control, report the change against the
        // stored value, then store it. Reporting after the setter would compare the new value with
        // itself.
        SessionConfig sessionConf = getHost().getSessionConf();

        // The checkbox means enabled while the configuration stores a disabled flag, so the value
        // is inverted: a checked box writes false to setCpuProfilingDisabled.
        boolean methodCallRecording = !methodCallCheckBox.isSelected();
        noteBooleanChange(methodCallRecording, sessionConf.isCpuProfilingDisabled());
        sessionConf.setCpuProfilingDisabled(methodCallRecording);
        boolean autoTune = autoTuneCheckBox.isSelected();
        noteBooleanChange(autoTune, sessionConf.isAutoTuning());
        sessionConf.setAutoTuning(autoTune);
        int perMille = (Integer) perMilleSpinner.getValue();
        noteIntChange(perMille, sessionConf.getAutoTunePerMille());
        sessionConf.setAutoTunePerMille(perMille);
        int maxAverage = (Integer) maxAverageSpinner.getValue();
        noteIntChange(maxAverage, sessionConf.getAutoTuneMaxAverage());
        sessionConf.setAutoTuneMaxAverage(maxAverage);
        TimeType timeType = cpuTimeSelector.getSelectedValue();
        noteValueChange(timeType, sessionConf.getCpuTimeType());
        sessionConf.setCpuTimeType(timeType);
        boolean nativeMethods = nativeMethodsCheckBox.isSelected();
        noteBooleanChange(nativeMethods, sessionConf.isInstrumentNativeMethods());
        sessionConf.setInstrumentNativeMethods(nativeMethods);
        boolean asyncThread = asyncThreadCheckBox.isSelected();
        noteBooleanChange(asyncThread, sessionConf.isAsyncThreadResolution());
        sessionConf.setAsyncThreadResolution(asyncThread);
        int exceptionalCap = (Integer) exceptionalCapSpinner.getValue();
        noteIntChange(exceptionalCap, sessionConf.getExceptionalCap());
        sessionConf.setExceptionalCap(exceptionalCap);
        // The combo box yields a status object but the configuration keeps its integer id;
        // onActivate turns the id back into a status with ThreadStateFilter.forId.
        int timeTypeId = timeTypeSelector.getSelectedStatus().getId();
        noteIntChange(timeTypeId, sessionConf.getExceptionalTimeType());
        sessionConf.setExceptionalTimeType(timeTypeId);
        int splittingCap = (Integer) splittingCapSpinner.getValue();
        noteIntChange(splittingCap, sessionConf.getSplittingCap());
        sessionConf.setSplittingCap(splittingCap);
        // The argument -9 is the same for this read, the write below and the read in onActivate,
        // so all three address the same tracking setting.
        noteBooleanChange(requestTrackingCheckBox.isSelected(), sessionConf.isTrackingEnabled(-9));
        sessionConf.setTrackingEnabled(-9, requestTrackingCheckBox.isSelected());
        noteBooleanChange(executorCheckBox.isSelected(), sessionConf.isTrackExecutorFiltered());
        sessionConf.setTrackExecutorFiltered(executorCheckBox.isSelected());
        noteBooleanChange(kotlinCheckBox.isSelected(), sessionConf.isTrackKotlinFiltered());
        sessionConf.setTrackKotlinFiltered(kotlinCheckBox.isSelected());

        // Always returns true; no value is rejected here.
        return true;
    }

    @Override
    public void onActivate() {
        SessionConfig sessionConf = getHost().getSessionConf();

        // Mirror of validateSettings, including the inversion of the disabled flag.
        methodCallCheckBox.setSelected(!sessionConf.isCpuProfilingDisabled());
        autoTuneCheckBox.setSelected(sessionConf.isAutoTuning());
        perMilleSpinner.setValue(sessionConf.getAutoTunePerMille());
        maxAverageSpinner.setValue(sessionConf.getAutoTuneMaxAverage());
        cpuTimeSelector.setSelectedValue(sessionConf.getCpuTimeType());
        nativeMethodsCheckBox.setSelected(sessionConf.isInstrumentNativeMethods());
        asyncThreadCheckBox.setSelected(sessionConf.isAsyncThreadResolution());
        exceptionalCapSpinner.setValue(sessionConf.getExceptionalCap());
        timeTypeSelector.setSelectedItem(ThreadStateFilter.forId(sessionConf.getExceptionalTimeType()));
        splittingCapSpinner.setValue(sessionConf.getSplittingCap());
        requestTrackingCheckBox.setSelected(sessionConf.isTrackingEnabled(-9));
        executorCheckBox.setSelected(sessionConf.isTrackExecutorFiltered());
        kotlinCheckBox.setSelected(sessionConf.isTrackKotlinFiltered());
        // Calling setSelected does not fire ActionEvents, so the listeners from addListeners do
        // not run here and the enabled states must be recomputed explicitly.
        updateEnabledState();
    }


    // -----------------------------------------------------------------------
    // Other private methods
    // -----------------------------------------------------------------------

    private void initComponents() {
        // Order matters: layoutPanels adds the fields created by createComponents, and the
        // listeners call updateEnabledState, which needs autoTuneOptionsPanel from layout.
        createComponents();
        layoutPanels();
        addListeners();
    }

    private void createComponents() {
        methodCallCheckBox = new JCheckBox("Enable CPU profiling");
        methodCallCheckBox.setName(methodCallRecordingName);

        autoTuneCheckBox = new JCheckBox("Enable auto-tuning");
        autoTuneCheckBox.setName(autoTuneInstrumentationName);

        // These spinners come from SettingsPanel helpers; each receives the component name it is
        // registered under.
        perMilleSpinner = createBoundedSpinner(3, 1, autoTunePerMilleName);
        maxAverageSpinner = createBoundedSpinner(6, 100, autoTuneMaxAverageName);

        // The empty label text leaves the caption to the JLabel placed before the buttons in
        // createCallTreePanel.
        cpuTimeSelector = new SegmentedSelector<TimeType>(TimeType.values());
        cpuTimeSelector.setLabelText("");

        nativeMethodsCheckBox = new JCheckBox("Instrument native methods");
        nativeMethodsCheckBox.setName(instrumentNativeMethodsName);
        asyncThreadCheckBox = new JCheckBox("Thread resolution for async sampling");
        asyncThreadCheckBox.setName(asyncThreadResolutionName);
        exceptionalCapSpinner = createBoundedSpinner(6, 1, exceptionalCapName);
        timeTypeSelector = new ThreadStatusComboBox();
        splittingCapSpinner = createSpinner(20, splittingCapName);
        
        requestTrackingCheckBox = new JCheckBox("Enable async and remote request tracking");
        requestTrackingCheckBox.setName(requestTrackingName);
        // Their captions come from TrackingType, and their enabled state depends on both the CPU
        // profiling and request tracking boxes, as set in updateEnabledState.
        executorCheckBox = new JCheckBox(TrackingType.EXECUTOR.toString());
        executorCheckBox.setName(trackExecutorFilteredName);
        kotlinCheckBox = new JCheckBox(TrackingType.KOTLIN_COROUTINES.toString());
        kotlinCheckBox.setName(trackKotlinFilteredName);
    }
    
    private void addListeners() {
        // Only these three boxes change which other controls are enabled, so only they get
        // listeners.
        methodCallCheckBox.addActionListener(e -> updateEnabledState());
        autoTuneCheckBox.addActionListener(e -> updateEnabledState());
        requestTrackingCheckBox.addActionListener(e -> updateEnabledState());
    }
    
    private void updateEnabledState() {
        // Three passes run in a fixed order, each later one overriding part of the earlier: all
        // registered sections follow the CPU profiling box, then the auto-tune options, then the
        // executor and Kotlin boxes. With profiling on, auto-tuning off and tracking on, for
        // example, the sections are enabled, the auto-tune options are disabled, and both tracking
        // boxes are enabled.
        boolean enabled = methodCallCheckBox.isSelected();
        
        // enable the panels depending on the selected state of the "Enable CPU profiling" checkbox
        for (JPanel panel : panels) {
            // Only direct children are changed; a nested panel is itself enabled but its own
            // children are not, which is why the nested note and the auto-tune options need their
            // own handling.
            for (int i = 0, end = panel.getComponentCount(); i < end; i++) {
                panel.getComponent(i).setEnabled(enabled);
            }
        }
        
        // The options panel is a child of the auto-tune section, so the first pass already set it;
        // this pass refines its contents with the auto-tune checkbox.
        enabled = enabled && autoTuneCheckBox.isSelected();
        
        // enable the auto-tune options depending on the auto-tune checkbox
        for (int i = 0, end = autoTuneOptionsPanel.getComponentCount(); i < end; i++) {
            autoTuneOptionsPanel.getComponent(i).setEnabled(enabled);
        }
        
        // Recomputed from the master box rather than reusing enabled, which by now also includes
        // the auto-tune state; the first pass set these two boxes, and they are overridden here.
        enabled = methodCallCheckBox.isSelected() && requestTrackingCheckBox.isSelected();
        executorCheckBox.setEnabled(enabled);
        kotlinCheckBox.setEnabled(enabled);
    }

    private void layoutPanels() {
        // One growing column; wrap puts each added section on its own row.
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));
        
        // The master checkbox is not passed to addPanel, so it stays enabled even when everything
        // else is turned off.
        add(methodCallCheckBox);
        add(addPanel(createAutoTunePanel()), "growx");
        add(addPanel(createCallTreePanel()), "growx");
        add(addPanel(createExceptionalPanel()), "growx");
        add(addPanel(createSplittingPanel()), "growx");
        add(addPanel(createRequestTrackingPanel()), "growx");
    }

    
    // -----------------------------------------------------------------------
    // Auto-tune panel
    // -----------------------------------------------------------------------

    private JPanel createAutoTunePanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Auto-Tuning For Instrumentation");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        
        // split 2 shares the row between the checkbox and its help icon.
        panel.add(autoTuneCheckBox, "split 2");
        panel.add(
            new HelpIcon(
                "To learn more about auto-tuning, see the <a href=\"" + 
                autoTuningLink + "\">corresponding chapter</a> in the documentation.", 
                autoTuneCheckBox));
        
        // The field is assigned inside the add call, so it holds the same panel that is placed
        // into this section.
        panel.add(autoTuneOptionsPanel = createAutoTuneOptionsPanel(), "gapleft " + gapY + ", growx");
        panel.setName(autoTunePanelName);
        return panel;
    }

    private JPanel createAutoTuneOptionsPanel() {
        // Rows are separated by paragraph gaps: the description, then the two condition lines,
        // then the note below.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para[][]para[]"));
        
        panel.add(
            new HtmlTextPanel("<html>A method is an <b>overhead hot spot</b> and will be suggested for inclusion into the <b>list of ignored methods</b>, if both of the following conditions are true:"),
              "spanx, wrap, growx");
        // Each condition is one split row of label, spinner and label, so the spinner reads as
        // part of the sentence; wrap ends the row after the trailing label.
        panel.add(new JLabel("1. The total time of the method is more than "), "split");
        panel.add(perMilleSpinner);
        panel.add(new JLabel(" per mille of the entire total time"), "wrap");
        panel.add(new JLabel("2. The average time of the method is less than "), "split");
        panel.add(maxAverageSpinner);
        panel.add(new JLabel(" \u00b5s"), "wrap");
        // The note is registered through addPanel, so it also follows the CPU profiling box
        // directly, in addition to being a child of the options panel.
        panel.add(addPanel(
            new HtmlTextPanel(
                "Auto-tuning is only performed if the method call recording type is set to \"Instrumentation\" on the " +
                "<a href=\"" + MethodCallRecordingPanel.class.getName() + "\">method call recording tab</a>.")), "growx");
        
        return panel;
    }
    

    // -----------------------------------------------------------------------
    // Call tree panel
    // -----------------------------------------------------------------------

    private JPanel createCallTreePanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Call Tree Recording Options");
        // Two columns with an unrelated gap between them: labels on the left, controls on the
        // right.
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]"));
        
        panel.add(new JLabel("CPU times for instrumentation:"));
        cpuTimeSelector.addButtonsTo(panel, "split", null, "wrap");
        
        // spanx lets each checkbox take the full width instead of only one of the two columns.
        HelpText.addWithHelpConstraints(
            nativeMethodsCheckBox, 
            "spanx", 
            panel, 
            "When instrumenting native methods, the ZendeNo agent has to use special hooks that may potentially break libraries " +
            "that facilitate native method calls. If that is the case in your application, you can deselect this option.");
        HelpText.addWithHelpConstraints(
            asyncThreadCheckBox, 
            "spanx", 
            panel, 
            "For async sampling, a fixed buffer has to be pre-allocated for each thread. If you use a lot of threads and do not "+
            "require thread resolution in the CPU views, you can reduce memory overhead by selecting this option.");
        
        return panel;
    }
    
    
    // -----------------------------------------------------------------------
    // Exceptional method run panel
    // -----------------------------------------------------------------------

    private JPanel createExceptionalPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Exceptional Method Run Recording");
        panel.setName(exceptionalMethodsPanelName);
        // Same two-column layout as the call tree section, with two label and control rows.
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]", "[][]"));

        panel.add(new JLabel("Maximum number of separately recorded method runs:"));
        // The spinner and the help icon share the right-hand cell; the help icon is linked to both
        // the spinner and the time type selector.
        panel.add(exceptionalCapSpinner, "split 2");
        panel.add(
            new HelpIcon(
                HelpIcon.documentationLink("exceptional method recording", outlierDetectionLink),
                exceptionalCapSpinner, timeTypeSelector));
        panel.add(new JLabel("Time type for determining exceptional method runs:"));
        panel.add(timeTypeSelector);
        
        return panel;
    }


    // -----------------------------------------------------------------------
    // Splitting panel
    // -----------------------------------------------------------------------

    private JPanel createSplittingPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Call Tree Splitting");
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]"));

        panel.add(new JLabel("Maximum number of splits:"));
        // split 2 puts the spinner and the help icon after it into the same cell.
        panel.add(splittingCapSpinner, "split 2");

        String helpText = 
            "When the number of method splits is exceeded for a particular splitting type, further splits are consolidated with a description of <tt>[capped nodes]</tt>." + 
            "<p>" + HelpIcon.documentationLink("call tree splitting", splittingLink) + "</p>";
        panel.add(new HelpIcon(helpText, exceptionalCapSpinner, timeTypeSelector));

        return panel;
    }
 
    
    // -----------------------------------------------------------------------
    // Request tracking panel
    // -----------------------------------------------------------------------

    private JPanel createRequestTrackingPanel() {
        JPanel panel = EditorUiUtils.createTitledPanel("Async And Remote Request Tracking");
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        
        // split 2 keeps the tracking checkbox and its help icon on one row.
        panel.add(requestTrackingCheckBox, "split 2");
        
        String helpText = 
            "Async and remote request tracking connects <b>call sites</b> with <b>execution sites</b> "+
            "in multi-threaded programming and calls between different JVMs. " + 
            "You can change tracking settings in the session startup dialog and with the corresponding tool bar button.<p>" +
            HelpIcon.documentationLink("async and remote request tracking", requestTrackingLink) +
            "</p>";
        panel.add(new HelpIcon(helpText, requestTrackingCheckBox));
        
        panel.add(
            EditorUiUtils.linkEnabled((JComponent) new JLabel("Track calls from non-profiled classes:"), (JComponent) executorCheckBox), 
            "split, newline unrel");
        
        String helpText2 =
            "By default, async calls are not tracked for " +
            "executor and Kotlin coroutine calls if they occur " + 
            "in non-profiled classes before any profiled class. This avoids " +
            "confusion from framework internals and lets you focus on your " +
            "own code.<p>" +            
            "If you are interested in tracking these async executions, you have to " +
            "enable the corresponding option below.";
        // The help icon sits between the label and the two checkboxes in the same split row, with
        // an unrelated gap after it; wrap ends the row after the Kotlin box.
        panel.add(new HelpIcon(helpText2, executorCheckBox, kotlinCheckBox), "gapright unrel");
        panel.add(executorCheckBox);
        panel.add(kotlinCheckBox, "wrap");

        return panel;
    }


    // -----------------------------------------------------------------------
    // Other private methods
    // -----------------------------------------------------------------------

    private JPanel addPanel(JPanel panel) {
        // Registers a section for the enable cascade in updateEnabledState and returns it, so the
        // call can wrap a create method inline.
        panels.add(panel);
        return panel;
    }
    
}
