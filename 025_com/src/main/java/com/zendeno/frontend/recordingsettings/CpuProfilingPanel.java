/*
 * Settings page for CPU profiling options, copying values between a session config and checkboxes,
 * spinners, a radio group and a combo model. loadSettings fills the controls and applyChanges
 * writes them back, reporting each value to checkModified together with the config's current value
 * before calling the setter. The constructor creates the controls, lays them out in titled
 * sub-panels registered in optionPanels, and then attaches listeners. updateEnablement disables
 * the option panels when the top checkbox is cleared, the auto-tune details when auto-tuning is
 * off, and the executor and Kotlin boxes when request tracking is off.
 */
package com.zendeno.frontend.recordingsettings;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpButton;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.HelpText;
import com.welneria.framework.gui.RadioButtonGroup;
import com.zendeno.config.SessionConfig;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.core.request.ThreadStateFilter;
import com.zendeno.frontend.views.cpu.controls.CallTreeModeModel;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

public class CpuProfilingPanel extends ConfigPanel {

    public static final String METHOD_CALL_RECORDING_CHECKBOX_NAME = "methodCallRecordingCheckBox";
    public static final String AUTO_TUNE_CHECKBOX_NAME = "autoTuneInstrumentationCheckBox";
    public static final String AUTO_TUNE_PER_MILLE_SPINNER_NAME = "autoTunePerMilleSpinner";
    public static final String AUTO_TUNE_MAX_AVERAGE_SPINNER_NAME = "autoTuneMaxAverageSpinner";
    public static final String EXCEPTIONAL_CAP_SPINNER_NAME = "exceptionalCapSpinner";
    public static final String SPLITTING_CAP_SPINNER_NAME = "splittingCapSpinner";
    public static final String EXCEPTIONAL_METHODS_PANEL_NAME = "exceptionalMethodsPanel";
    public static final String AUTO_TUNE_PANEL_NAME = "autoTunePanel";

    /**
     * Resolved once, when the class is initialised, and returned by getTitle.
     */
    public static final String cpuViewTitle = FrontendMessages.getMessage("cpu.profiling.view.title");

    public static final String REQUEST_TRACKING_CHECKBOX_NAME = "requestTrackingCheckBox";
    public static final String TRACK_EXECUTOR_CHECKBOX_NAME = "trackExecutorFilteredCheckBox";
    public static final String TRACK_KOTLIN_CHECKBOX_NAME = "trackKotlinFilteredCheckBox";

    public static final String INSTRUMENT_NATIVE_CHECKBOX_NAME = "instrumentNativeMethodsCheckBox";
    public static final String ASYNC_THREAD_RESOLUTION_CHECKBOX_NAME = "asyncThreadResolutionCheckBox";

    /**
     * Help topic keys passed to HelpButton.createMoreLink for the "more" links in the sub-panels.
     */
    private static final String AUTO_TUNING_TOPIC = "zendeno.callTree.autoTuning";
    private static final String OUTLIER_DETECTION_TOPIC = "zendeno.advancedCpu.outlierDetection";
    private static final String SPLITTING_TOPIC = "zendeno.callTree.splitting";
    private static final String REQUEST_TRACKING_TOPIC = "zendeno.callTree.requestTracking";

    private JCheckBox enableCpuProfilingBox;
    private JCheckBox autoTuneCheckBox;
    private JSpinner autoTunePerMilleSpinner;
    private JSpinner autoTuneMaxAverageSpinner;
    private RadioButtonGroup<TimeType> splittingTypeSelector;
    private JCheckBox nativeMethodsCheckBox;
    private JCheckBox asyncResolutionCheckBox;
    private JSpinner exceptionalCapSpinner;
    private CallTreeModeModel callTreeModeCombo;
    private JSpinner splittingCapSpinner;
    private JPanel autoTunePanel;
    /**
     * Filled by registerOptionPanel in layout order; updateEnablement toggles the direct children
     * of each of these panels.
     */
    private List<JPanel> optionPanels = new ArrayList<>();
    private static final String microsecondsUnit = "\u00b5s"; // microseconds
    private JCheckBox requestTrackingCheckBox;
    private JCheckBox executorCheckBox;
    private JCheckBox kotlinCoroutinesCheckBox;

    public CpuProfilingPanel(PanelContext panelContext) {
        super(panelContext);
        initialize();
    }

    @Override
    public String getTitle() {
        return cpuViewTitle;
    }

    @Override
    protected boolean applyChanges() {
        SessionConfig config = getSessionContext().getSessionConf();

        // The value is the negation of the checkbox because the config keeps a disable flag: a
        // checked box stores false through setDisableCPUProfiling.
        boolean enableProfiling = !enableCpuProfilingBox.isSelected();
        // checkModified has to run before the setter, because afterwards the config would already
        // hold the new value and both arguments would be the same.
        checkModified(enableProfiling, config.isDisableCPUProfiling());
        config.setDisableCPUProfiling(enableProfiling);

        boolean outlierDetection = autoTuneCheckBox.isSelected();
        checkModified(outlierDetection, config.isAutoTuneInstrumentation());
        config.setAutoTuneInstrumentation(outlierDetection);

        // The cast expects the spinner model to deliver an Integer; the value is then auto-unboxed
        // into an int.
        int perMille = (Integer) SwingLafUtils.getSpinnerValue(autoTunePerMilleSpinner);
        checkModified(perMille, config.getAutoTuneMinPerMille());
        config.setAutoTuneMinPerMille(perMille);

        int maxAverage = (Integer) SwingLafUtils.getSpinnerValue(autoTuneMaxAverageSpinner);
        checkModified(maxAverage, config.getAutoTuneMaxAverage());
        config.setAutoTuneMaxAverage(maxAverage);

        TimeType splittingType = splittingTypeSelector.getSelectedValue();
        checkModified(splittingType, config.getTimeType());
        config.setTimeType(splittingType);

        boolean instrumentNative = nativeMethodsCheckBox.isSelected();
        checkModified(instrumentNative, config.isInstrumentNativeMethods());
        config.setInstrumentNativeMethods(instrumentNative);

        boolean asyncResolution = asyncResolutionCheckBox.isSelected();
        checkModified(asyncResolution, config.isAsyncThreadResolution());
        config.setAsyncThreadResolution(asyncResolution);

        int exceptionalSpinnerValue = (Integer) SwingLafUtils.getSpinnerValue(exceptionalCapSpinner);
        checkModified(exceptionalSpinnerValue, config.getExceptionalCap());
        config.setExceptionalCap(exceptionalSpinnerValue);

        // The combo's selected mode is stored as its numeric id; loadSettings turns it back into a
        // mode with ThreadStateFilter.forId.
        int callTreeModeValue = callTreeModeCombo.getSelectedMode().getId();
        checkModified(callTreeModeValue, config.getExceptionalTimeType());
        config.setExceptionalTimeType(callTreeModeValue);

        int splittingSpinnerValue = (Integer) SwingLafUtils.getSpinnerValue(splittingCapSpinner);
        checkModified(splittingSpinnerValue, config.getSplittingCap());
        config.setSplittingCap(splittingSpinnerValue);

        // The same -9 argument is used here and in loadSettings, so reading and writing go to the
        // same request tracking setting.
        checkModified(requestTrackingCheckBox.isSelected(), config.isRequestTrackingEnabled(-9));
        config.setRequestTrackingEnabled(-9, requestTrackingCheckBox.isSelected());
        checkModified(executorCheckBox.isSelected(), config.isTrackFilteredExecutors());
        config.setTrackFilteredExecutors(executorCheckBox.isSelected());
        checkModified(kotlinCoroutinesCheckBox.isSelected(), config.isTrackFilteredKotlinCoroutines());
        config.setTrackFilteredKotlinCoroutines(kotlinCoroutinesCheckBox.isSelected());

        // No input is rejected, so applying always succeeds.
        return true;
    }

    @Override
    public void loadSettings() {
        SessionConfig config = getSessionContext().getSessionConf();

        // Inverts the disable flag again, to mirror applyChanges.
        enableCpuProfilingBox.setSelected(!config.isDisableCPUProfiling());
        autoTuneCheckBox.setSelected(config.isAutoTuneInstrumentation());
        autoTunePerMilleSpinner.setValue(config.getAutoTuneMinPerMille());
        autoTuneMaxAverageSpinner.setValue(config.getAutoTuneMaxAverage());
        splittingTypeSelector.setSelectedValue(config.getTimeType());
        nativeMethodsCheckBox.setSelected(config.isInstrumentNativeMethods());
        asyncResolutionCheckBox.setSelected(config.isAsyncThreadResolution());
        exceptionalCapSpinner.setValue(config.getExceptionalCap());
        callTreeModeCombo.setSelectedItem(ThreadStateFilter.forId(config.getExceptionalTimeType()));
        splittingCapSpinner.setValue(config.getSplittingCap());
        requestTrackingCheckBox.setSelected(config.isRequestTrackingEnabled(-9));
        executorCheckBox.setSelected(config.isTrackFilteredExecutors());
        kotlinCoroutinesCheckBox.setSelected(config.isTrackFilteredKotlinCoroutines());

        // JCheckBox.setSelected fires no ActionEvent, so the listeners added in addListeners do
        // not run during loading; without this call the enabled states would not match the loaded
        // values.
        updateEnablement();
    }

    /**
     * The order matters: layoutPanels adds the controls created by createControls and assigns
     * autoTunePanel, which updateEnablement reads.
     */
    private void initialize() {
        createControls();
        layoutPanels();
        addListeners();
    }

    private void createControls() {
        enableCpuProfilingBox = new JCheckBox(FrontendMessages.getMessage("enable.cpu.profiling.checkbox"));
        enableCpuProfilingBox.setName(METHOD_CALL_RECORDING_CHECKBOX_NAME);

        autoTuneCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.auto.tuning.checkbox"));
        autoTuneCheckBox.setName(AUTO_TUNE_CHECKBOX_NAME);
        autoTunePerMilleSpinner = createSpinner(3, 1, AUTO_TUNE_PER_MILLE_SPINNER_NAME);
        autoTuneMaxAverageSpinner = createSpinner(6, 100, AUTO_TUNE_MAX_AVERAGE_SPINNER_NAME);

        splittingTypeSelector = new RadioButtonGroup<TimeType>(TimeType.values());
        splittingTypeSelector.setLabel("");

        nativeMethodsCheckBox = new JCheckBox(FrontendMessages.getMessage("instrument.native.methods.checkbox"));
        nativeMethodsCheckBox.setName(INSTRUMENT_NATIVE_CHECKBOX_NAME);

        asyncResolutionCheckBox = new JCheckBox(FrontendMessages.getMessage("thread.resolution.for.async.sampling.checkbox"));
        asyncResolutionCheckBox.setName(ASYNC_THREAD_RESOLUTION_CHECKBOX_NAME);

        exceptionalCapSpinner = createSpinner(6, 1, EXCEPTIONAL_CAP_SPINNER_NAME);
        callTreeModeCombo = new CallTreeModeModel();
        splittingCapSpinner = createSpinner(20, SPLITTING_CAP_SPINNER_NAME);

        requestTrackingCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.request.tracking.checkbox"));
        requestTrackingCheckBox.setName(REQUEST_TRACKING_CHECKBOX_NAME);
        // The executor and Kotlin checkbox texts come from the TrackingType constants' toString.
        executorCheckBox = new JCheckBox(TrackingType.EXECUTOR.toString());
        executorCheckBox.setName(TRACK_EXECUTOR_CHECKBOX_NAME);
        kotlinCoroutinesCheckBox = new JCheckBox(TrackingType.KOTLIN_COROUTINES.toString());
        kotlinCoroutinesCheckBox.setName(TRACK_KOTLIN_CHECKBOX_NAME);
    }

    private void addListeners() {
        // Only these three checkboxes affect the enabled state of other controls, so only they
        // trigger updateEnablement.
        enableCpuProfilingBox.addActionListener(event -> updateEnablement());
        autoTuneCheckBox.addActionListener(event -> updateEnablement());
        requestTrackingCheckBox.addActionListener(event -> updateEnablement());
    }

    /**
     * For example, with profiling on, auto-tuning off and tracking on, every direct child of the
     * option panels is enabled, the children of autoTunePanel are disabled, and the executor and
     * Kotlin boxes stay enabled.
     */
    private void updateEnablement() {
        boolean selected = enableCpuProfilingBox.isSelected();

        for (JPanel optionPanel : optionPanels) {
            // Only direct children are switched; the nested autoTunePanel is itself a child of the
            // auto-tune panel, so its own contents are handled in the next loop.
            for (int i = 0, count = optionPanel.getComponentCount(); i < count; i++) {
                optionPanel.getComponent(i).setEnabled(selected);
            }
        }

        // The detail rows are enabled only if profiling is on and auto-tuning is selected.
        selected = selected && autoTuneCheckBox.isSelected();
        for (int i = 0, count = autoTunePanel.getComponentCount(); i < count; i++) {
            autoTunePanel.getComponent(i).setEnabled(selected);
        }

        // Recomputed from the profiling box, because selected now also depends on auto-tuning.
        // This step must come after the first loop, which has already set these two boxes through
        // the request tracking panel.
        selected = enableCpuProfilingBox.isSelected() && requestTrackingCheckBox.isSelected();
        executorCheckBox.setEnabled(selected);
        kotlinCoroutinesCheckBox.setEnabled(selected);
    }

    private void layoutPanels() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));
        // The top checkbox is added without registerOptionPanel, so updateEnablement never
        // disables it and profiling can always be switched back on.
        add(enableCpuProfilingBox);
        add(registerOptionPanel(createAutoTunePanel()), "growx");
        add(registerOptionPanel(createCallTreeOptionsPanel()), "growx");
        add(registerOptionPanel(createExceptionalPanel()), "growx");
        add(registerOptionPanel(createSplittingPanel()), "growx");
        add(registerOptionPanel(createRequestTrackingPanel()), "growx");
    }

    /**
     * Besides returning the titled panel, this method assigns the autoTunePanel field that
     * updateEnablement reads.
     */
    private JPanel createAutoTunePanel() {
        JPanel outer = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("auto.tuning.for.instrumentation.title"));

        outer.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
        outer.add(autoTuneCheckBox, "split 2");
        outer.add(new HelpButton(HelpButton.createMoreLink(FrontendMessages.getMessage("auto.tuning.more"), AUTO_TUNING_TOPIC),
                new JComponent[]{autoTuneCheckBox}));

        autoTunePanel = createAutoTuneInfoPanel();
        // The detail rows are indented by the inherited indentGap below the checkbox.
        outer.add(autoTunePanel, "gapleft " + indentGap + ", growx");
        outer.setName(AUTO_TUNE_PANEL_NAME);
        return outer;
    }

    private JPanel createAutoTuneInfoPanel() {
        // The four rows hold the hot-spot explanation, the total-time threshold, the average-time
        // threshold and the instrumentation note, with paragraph gaps after the first and third
        // rows.
        JPanel autoTunePanel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para[][]para[]"));

        autoTunePanel.add(new HtmlLabel(FrontendMessages.getText("overhead.hotspot.info", "A method is an <b>overhead hot spot</b> and will be suggested for inclusion into the <b>list of ignored methods</b>, if both of the following conditions are true:")), "spanx, wrap, growx");

        autoTunePanel.add(new JLabel(FrontendMessages.getMessage("auto.tune.total.time.prefix")), "split");

        autoTunePanel.add(autoTunePerMilleSpinner, "gapleft unrel, gapright unrel");
        autoTunePanel.add(new JLabel(FrontendMessages.getMessage("auto.tune.total.time.suffix")), "wrap");

        autoTunePanel.add(new JLabel(FrontendMessages.getMessage("auto.tune.average.time.prefix")), "split");

        autoTunePanel.add(autoTuneMaxAverageSpinner, "gapleft unrel, gapright unrel");
        autoTunePanel.add(new JLabel(microsecondsUnit), "wrap");

        // The {0} placeholder is filled with a fully qualified class name as the link target, and
        // the label goes through withLinkHandler before being added.
        HtmlLabel autoTuneInfo = new HtmlLabel(FrontendMessages.buildHtml("auto.tuning.instrumentation.info", "Auto-tuning is only performed if the method call recording type is " +
                "set to \"Instrumentation\" on the <a href=\"{0}\">method call recording tab</a>.")
                .format("com.zendeno.frontend.tags.callrecording.MethodCallRecordingPanel"));
        autoTunePanel.add(withLinkHandler(autoTuneInfo), "growx");

        return autoTunePanel;
    }

    private JPanel createCallTreeOptionsPanel() {
        JPanel outer = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("call.tree.recording.options.title"));

        outer.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]"));
        outer.add(new JLabel(FrontendMessages.getMessage("cpu.times.for.instrumentation.label")));
        splittingTypeSelector.addToPanel(outer, "split", null, "wrap");

        HelpText.addWithHelp(nativeMethodsCheckBox, "spanx", outer, FrontendMessages.getText("cpu.profiling.settings.instrument.native",
                "When instrumenting native methods, the ZendeNo agent has to use special hooks that may potentially break libraries that facilitate native method calls. If that is the case in your application, you can deselect this option."));

        HelpText.addWithHelp(asyncResolutionCheckBox, "spanx", outer, FrontendMessages.getText("cpu.profiling.settings.async.thread.resolution", "For async sampling, a fixed buffer has to be pre-allocated for each thread. If you use a lot of threads and do not require thread resolution in the CPU views, you can reduce memory overhead by selecting this option."));

        return outer;
    }

    private JPanel createExceptionalPanel() {
        JPanel exceptionalPanel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("exceptional.method.recording.title"));
        exceptionalPanel.setName(EXCEPTIONAL_METHODS_PANEL_NAME);
        exceptionalPanel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]", "[][]"));
        exceptionalPanel.add(new JLabel(FrontendMessages.getMessage("maximum.exceptional.recorded.label")));
        exceptionalPanel.add(exceptionalCapSpinner, "split 2");
        // The help button is given the cap spinner and the time-type combo.
        exceptionalPanel.add(new HelpButton(HelpButton.createMoreLink(FrontendMessages.getMessage("exceptional.recording.more"), OUTLIER_DETECTION_TOPIC),
          new JComponent[]{exceptionalCapSpinner, callTreeModeCombo}));
        exceptionalPanel.add(new JLabel(FrontendMessages.getMessage("time.type.exceptional.label")));
        exceptionalPanel.add(callTreeModeCombo);
        return exceptionalPanel;
    }

    private JPanel createSplittingPanel() {
        JPanel splittingPanel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("call.tree.splitting.title"));
        splittingPanel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]"));
        splittingPanel.add(new JLabel(FrontendMessages.getMessage("maximum.splits.label")));
        splittingPanel.add(splittingCapSpinner, "split 2");
        splittingPanel.add(new HelpButton(FrontendMessages.getText("cpu.profiling.splitting.cap",
          "When the number of method splits is exceeded for a particular splitting type, further splits are " +
            "consolidated with a description of <tt>[capped nodes]</tt>.") + SwingLafUtils.htmlBreak() + HelpButton.createMoreLink(FrontendMessages.getMessage(
          "call.tree.splitting.more"), SPLITTING_TOPIC), new JComponent[]{exceptionalCapSpinner, callTreeModeCombo}));
        return splittingPanel;
    }

    private JPanel createRequestTrackingPanel() {
        JPanel requestTrackingPanel = SwingLafUtils.createTitledPanel(FrontendMessages.getMessage("request.tracking.title"));
        requestTrackingPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));
        requestTrackingPanel.add(requestTrackingCheckBox, "split 2");
        requestTrackingPanel.add(new HelpButton(FrontendMessages.getText("cpu.profiling.request.tracking",
                "Async and remote request tracking connects <b>call sites</b> with <b>execution sites</b> in multi-threaded programming and calls between different JVMs. You can change tracking settings in the session startup dialog and with the corresponding tool bar button")
                + SwingLafUtils.htmlBreak()
                + HelpButton.createMoreLink(FrontendMessages.getMessage("remote.tracking.more"), REQUEST_TRACKING_TOPIC),
                new JComponent[]{requestTrackingCheckBox}));
        // The label is bound to the executor checkbox's enabled state, so it greys out together
        // with the tracking options; "newline unrel" starts a new row after an unrelated-size gap.
        requestTrackingPanel.add(SwingLafUtils.bindEnabled((JComponent) new JLabel(FrontendMessages.getMessage("track.calls.from.non.profiled.classes.label")), (JComponent) executorCheckBox), "split, newline unrel");
        requestTrackingPanel.add(new HelpButton(FrontendMessages.getText("cpu.profiling.track.filtered",
                "By default, async calls are not tracked for executor and Kotlin coroutine calls if they " +
                        "occur in non-profiled classes before any profiled class. This avoids confusion " +
                        "from framework internals and lets you focus on your own code.<p>If " +
                        "you are interested in tracking these async executions, you have to " +
                        "enable the corresponding option below.</p>"
        ), new JComponent[]{executorCheckBox, kotlinCoroutinesCheckBox}), "gapright unrel");
        requestTrackingPanel.add(executorCheckBox);
        requestTrackingPanel.add(kotlinCoroutinesCheckBox, "wrap");

        return requestTrackingPanel;
    }

    /**
     * Returns its argument so the call can sit inside add in layoutPanels.
     */
    private JPanel registerOptionPanel(JPanel panel) {
        optionPanels.add(panel);
        return panel;
    }

}
