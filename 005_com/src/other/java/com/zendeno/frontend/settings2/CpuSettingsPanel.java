/*
 * Settings page for CPU profiling of a session. onActivate copies the session configuration into
 * check boxes, spinners and selectors. applySettings writes each value back after passing the new
 * and the stored value to checkModified. Construction builds the widgets, lays them out into
 * titled sections and only then attaches listeners, because the listeners' handler needs what
 * layout builds. Each section is registered in panelsToToggle as it is laid out.
 * updateEnabledStates uses that list so the top check box gates all sections, auto-tuning gates
 * its details, and request tracking gates the executor and coroutine options.
 */
package com.zendeno.frontend.settings2;

import com.welneria.framework.gui.ComponentHelper;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.HtmlLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.core.calltree.request.CallTreeScope;
import com.zendeno.core.calltree.request.TimeType;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.frontend.d.b.thread.ThreadStatusChooser;
import com.zendeno.frontend.methodviews.MethodCallRecordingView;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.settings.SessionConfig2;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

/**
 * Panel for CPU settings page
 */
public class CpuSettingsPanel extends SettingsView {

    /**
     * Public component names, set on widgets and sections with setName, for code that refers to
     * those components by name.
     */
    public static final String METHOD_CALL_RECORDING_CHECK_BOX = "methodCallRecordingCheckBox";

    public static final String AUTO_TUNE_INSTRUMENTATION_CHECK_BOX = "autoTuneInstrumentationCheckBox";

    public static final String AUTO_TUNE_PER_MILLE_SPINNER = "autoTunePerMilleSpinner";

    public static final String AUTO_TUNE_MAX_AVERAGE_SPINNER = "autoTuneMaxAverageSpinner";

    public static final String EXCEPTIONAL_CAP_SPINNER = "exceptionalCapSpinner";

    public static final String SPLITTING_CAP_SPINNER = "splittingCapSpinner";

    public static final String EXCEPTIONAL_METHODS_PANEL = "exceptionalMethodsPanel";

    public static final String AUTO_TUNE_PANEL = "autoTunePanel";

    public static final String TITLE = FrontendMessages.getMessage("cpu.profiling.view.title");

    public static final String REQUEST_TRACKING_CHECK_BOX = "requestTrackingCheckBox";

    public static final String TRACK_EXECUTOR_FILTERED_CHECK_BOX = "trackExecutorFilteredCheckBox";

    public static final String TRACK_KOTLIN_FILTERED_CHECK_BOX = "trackKotlinFilteredCheckBox";

    public static final String INSTRUMENT_NATIVE_METHODS_CHECK_BOX = "instrumentNativeMethodsCheckBox";

    public static final String ASYNC_THREAD_RESOLUTION_CHECK_BOX = "asyncThreadResolutionCheckBox";

    /**
     * Help keys handed to HelpLabel.createMoreLink for the more links of the sections.
     */
    private static final String AUTO_TUNING_KEY = "zendeno.callTree.autoTuning";

    private static final String OUTLIER_DETECTION_KEY = "zendeno.advancedCpu.outlierDetection";

    private static final String SPLITTING_KEY = "zendeno.callTree.splitting";

    private static final String REQUEST_TRACKING_KEY = "zendeno.callTree.requestTracking";

    /**
     * Master switch. Selected means method call recording is on, but the configuration stores the
     * opposite, a disabled flag.
     */
    private JCheckBox cpuProfilingCheckBox;

    private JCheckBox autoTuneCheckBox;

    private JSpinner autoTunePerMilleSpinner;

    private JSpinner autoTuneMaxAverageSpinner;

    private EnumRadioButtonGroup<TimeType> timeUnitSelector;

    private JCheckBox instrumentNativeCheckBox;

    private JCheckBox asyncThreadResolutionCheckBox;

    private JSpinner exceptionalCapSpinner;

    private ThreadStatusChooser timeTypeSelector;

    private JSpinner splittingCapSpinner;

    /**
     * Details of auto-tuning, nested inside the auto-tuning section. Kept as a field because
     * updateEnabledStates switches its children separately from the sections.
     */
    private JPanel autoTuneDetailsPanel;

    /**
     * Sections whose direct children follow the master switch. Filled by addToggledPanel during
     * layoutComponents; entries are only ever added.
     */
    private List<JPanel> panelsToToggle = new ArrayList<>();

    private JCheckBox requestTrackingCheckBox;

    private JCheckBox executorTrackingCheckBox;

    private JCheckBox kotlinTrackingCheckBox;

    /**
     * Unit text shown after the maximum average spinner.
     */
    private static final String UNIT_MICROS = "\u00B5s";

    public CpuSettingsPanel(SettingsHost host) {
        super(host);
        initialize();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    @Override
    protected boolean applySettings() {
        SessionConfig2 sc = getOwner().getSessionConf();

        // The check box shows the enabled state while the configuration keeps the disabled state,
        // hence the negation; onActivate negates the other way.
        boolean disableRecording = !cpuProfilingCheckBox.isSelected();
        checkModified(disableRecording, sc.isMethodCallRecordingDisabled());
        sc.setMethodCallRecordingDisabled(disableRecording);

        // Every setting follows one pattern. Read the widget, give checkModified the new value and
        // the still-unchanged stored value, then store the new value.
        boolean autoTuning = autoTuneCheckBox.isSelected();
        checkModified(autoTuning, sc.isAutoTuning());
        sc.setAutoTuning(autoTuning);

        int modifiedPerMille = (Integer) SwingLafUtils.getSpinnerValue(autoTunePerMilleSpinner);
        checkModified(modifiedPerMille, sc.getAutoTunePerMille());
        sc.setAutoTunePerMille(modifiedPerMille);

        int modifiedMillis = (Integer) SwingLafUtils.getSpinnerValue(autoTuneMaxAverageSpinner);
        checkModified(modifiedMillis, sc.getAutoTuneMaxAverage());
        sc.setAutoTuneMaxAverage(modifiedMillis);

        TimeType measuredTimeType = timeUnitSelector.getSelected();
        checkModified(measuredTimeType, sc.getMeasuredTimeType());
        sc.setMeasuredTimeType(measuredTimeType);

        boolean instrumentNative = instrumentNativeCheckBox.isSelected();
        checkModified(instrumentNative, sc.isInstrumentNativeMethods());
        sc.setInstrumentNativeMethods(instrumentNative);

        boolean asyncResolveRecordingThread = asyncThreadResolutionCheckBox.isSelected();
        checkModified(asyncResolveRecordingThread, sc.isAsyncThreadResolution());
        sc.setAsyncThreadResolution(asyncResolveRecordingThread);

        int cap = (Integer) SwingLafUtils.getSpinnerValue(exceptionalCapSpinner);
        checkModified(cap, sc.getExceptionalCap());
        sc.setExceptionalCap(cap);

        // The chooser's selected CallTreeScope is stored as its int value; onActivate turns that
        // int back with CallTreeScope.fromValue.
        int timeType = timeTypeSelector.getSelectedScope().getValue();
        checkModified(timeType, sc.getExceptionalTimeType());
        sc.setExceptionalTimeType(timeType);

        int splittingCap = (Integer) SwingLafUtils.getSpinnerValue(splittingCapSpinner);
        checkModified(splittingCap, sc.getSplittingCap());
        sc.setSplittingCap(splittingCap);

        // Request tracking is read and written through the same -9 argument in both directions, so
        // this check box maps to a single tracking entry.
        checkModified(requestTrackingCheckBox.isSelected(), sc.isTrackingEnabled(-9));
        sc.setTrackingEnabled(-9, requestTrackingCheckBox.isSelected());

        checkModified(executorTrackingCheckBox.isSelected(), sc.isTrackExecutorFiltered());
        sc.setTrackExecutorFiltered(executorTrackingCheckBox.isSelected());

        checkModified(kotlinTrackingCheckBox.isSelected(), sc.isTrackKotlinFiltered());
        sc.setTrackKotlinFiltered(kotlinTrackingCheckBox.isSelected());

        // Always reports success; no value is rejected here.
        return true;
    }

    @Override
    public void onActivate() {
        SessionConfig2 sc = getOwner().getSessionConf();

        // Setting selection from code fires no action events, so the listeners stay silent here.
        // That is why enabled states are recomputed explicitly at the end.
        cpuProfilingCheckBox.setSelected(!sc.isMethodCallRecordingDisabled());
        autoTuneCheckBox.setSelected(sc.isAutoTuning());

        autoTunePerMilleSpinner.setValue(sc.getAutoTunePerMille());
        autoTuneMaxAverageSpinner.setValue(sc.getAutoTuneMaxAverage());

        timeUnitSelector.setSelected(sc.getMeasuredTimeType());
        instrumentNativeCheckBox.setSelected(sc.isInstrumentNativeMethods());
        asyncThreadResolutionCheckBox.setSelected(sc.isAsyncThreadResolution());
        exceptionalCapSpinner.setValue(sc.getExceptionalCap());
        timeTypeSelector.setSelectedItem(CallTreeScope.fromValue(sc.getExceptionalTimeType()));
        splittingCapSpinner.setValue(sc.getSplittingCap());

        requestTrackingCheckBox.setSelected(sc.isTrackingEnabled(-9));
        executorTrackingCheckBox.setSelected(sc.isTrackExecutorFiltered());
        kotlinTrackingCheckBox.setSelected(sc.isTrackKotlinFiltered());

        updateEnabledStates();
    }

    private void initialize() {
        // Order matters. Components must exist before they are laid out, and layoutComponents
        // fills panelsToToggle and autoTuneDetailsPanel, which the listeners' handler reads.
        createComponents();
        layoutComponents();
        addListeners();
    }

    private void createComponents() {

        cpuProfilingCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.cpu.profiling.checkbox"));
        cpuProfilingCheckBox.setName(METHOD_CALL_RECORDING_CHECK_BOX);

        autoTuneCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.auto.tuning.checkbox"));
        autoTuneCheckBox.setName(AUTO_TUNE_INSTRUMENTATION_CHECK_BOX);

        autoTunePerMilleSpinner = createSettingsSpinner(3, 1, AUTO_TUNE_PER_MILLE_SPINNER);
        autoTuneMaxAverageSpinner = createSettingsSpinner(6, 100, AUTO_TUNE_MAX_AVERAGE_SPINNER);

        timeUnitSelector = new EnumRadioButtonGroup<>(TimeType.values());
        timeUnitSelector.setTitle("");

        instrumentNativeCheckBox = new JCheckBox(FrontendMessages.getMessage("instrument.native.methods.checkbox"));
        instrumentNativeCheckBox.setName(INSTRUMENT_NATIVE_METHODS_CHECK_BOX);

        asyncThreadResolutionCheckBox = new JCheckBox(FrontendMessages.getMessage("thread.resolution.for.async.sampling.checkbox"));
        asyncThreadResolutionCheckBox.setName(ASYNC_THREAD_RESOLUTION_CHECK_BOX);

        exceptionalCapSpinner = createSettingsSpinner(6, 1, EXCEPTIONAL_CAP_SPINNER);

        timeTypeSelector = new ThreadStatusChooser();

        splittingCapSpinner = createSettingsSpinner(20, SPLITTING_CAP_SPINNER);

        requestTrackingCheckBox = new JCheckBox(FrontendMessages.getMessage("enable.request.tracking.checkbox"));
        requestTrackingCheckBox.setName(REQUEST_TRACKING_CHECK_BOX);

        // The executor and coroutine check boxes take their text from the TrackingType constants'
        // toString.
        executorTrackingCheckBox = new JCheckBox(TrackingType.EXECUTOR.toString());
        executorTrackingCheckBox.setName(TRACK_EXECUTOR_FILTERED_CHECK_BOX);

        kotlinTrackingCheckBox = new JCheckBox(TrackingType.KOTLIN_COROUTINES.toString());
        kotlinTrackingCheckBox.setName(TRACK_KOTLIN_FILTERED_CHECK_BOX);

    }

    private void addListeners() {

        // Only these three check boxes affect enabled states, so they are the only ones that
        // trigger a recompute.
        cpuProfilingCheckBox.addActionListener(
                event -> updateEnabledStates()

        );

        autoTuneCheckBox.addActionListener(
                event -> updateEnabledStates()

        );

        requestTrackingCheckBox.addActionListener(
                event -> updateEnabledStates()

        );

    }

    private void updateEnabledStates() {
        boolean enabled = cpuProfilingCheckBox.isSelected();

        // Step one: every direct child of each section follows the master switch. That includes
        // the autoTuneDetailsPanel container itself and the executor and coroutine check boxes,
        // which later steps override. Deeper children are not visited.
        for (JPanel panel : panelsToToggle) {
            for (int i = 0, componentCount = panel.getComponentCount(); i < componentCount; i++) {
                Component component = panel.getComponent(i);
                component.setEnabled(enabled);
            }
        }

        // Step two: the details' children are enabled only when recording and auto-tuning are both
        // on. For example, recording on and auto-tune off disables the spinners and labels inside,
        // while the details container itself stays enabled from step one.
        enabled = enabled && autoTuneCheckBox.isSelected();
        for (int i = 0, componentCount = autoTuneDetailsPanel.getComponentCount(); i < componentCount; i++) {
            autoTuneDetailsPanel.getComponent(i).setEnabled(enabled);
        }

        // Step three must run after step one, which would otherwise leave these boxes enabled
        // whenever recording is on. They need both recording and request tracking; recording on
        // with tracking off disables both.
        enabled = cpuProfilingCheckBox.isSelected() && requestTrackingCheckBox.isSelected();

        executorTrackingCheckBox.setEnabled(enabled);

        kotlinTrackingCheckBox.setEnabled(enabled);
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow]", ""));

        // The master check box is added directly, not inside a toggled section, so it stays
        // enabled and can always turn recording back on.
        add(cpuProfilingCheckBox);

        // Each section is registered through addToggledPanel in the same call that adds it, in
        // display order.
        add(addToggledPanel(createAutoTuningPanel()), "growx");

        add(addToggledPanel(createCallTreeOptionsPanel()), "growx");

        add(addToggledPanel(createExceptionalMethodsPanel()), "growx");

        add(addToggledPanel(createSplittingPanel()), "growx");

        add(addToggledPanel(createRequestTrackingPanel()), "growx");
    }

    private JPanel createAutoTuningPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("auto.tuning.for.instrumentation.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));

        // split 2 puts the check box and its help label in one cell.
        panel.add(autoTuneCheckBox, "split 2");
        panel.add(new HelpLabel(HelpLabel.createMoreLink(FrontendMessages.getMessage("auto.tuning.more"), AUTO_TUNING_KEY), new JComponent[]{autoTuneCheckBox}));

        // Stored in the field before being added, so updateEnabledStates can reach its children.
        autoTuneDetailsPanel = createAutoTuneDetailsPanel();

        // defaultInset is inherited; it indents the details under the auto-tune check box.
        panel.add(autoTuneDetailsPanel, "gapleft " + defaultInset + ", growx");

        panel.setName(AUTO_TUNE_PANEL);

        return panel;
    }

    private JPanel createAutoTuneDetailsPanel() {
        // The row constraints put paragraph gaps between the intro text, the two condition rows
        // and the closing note.
        JPanel panel = new JPanel(new MigLayout("insets 0", "[grow]", "[]para[][]para[]"));

        panel.add(new HtmlLabel(
                FrontendMessages.getText("overhead.hotspot.info",
                        "A method is an <b>overhead hot spot</b> and will be suggested for inclusion into the <b>list of ignored methods</b>, if both of the following conditions are true:"
                )
        ), "spanx, wrap, growx");

        panel.add(new JLabel(FrontendMessages.getMessage("auto.tune.total.time.prefix")), "split");
        panel.add(autoTunePerMilleSpinner, "gapleft unrel, gapright unrel");
        panel.add(new JLabel(FrontendMessages.getMessage("auto.tune.total.time.suffix")), "wrap");

        panel.add(new JLabel(FrontendMessages.getMessage("auto.tune.average.time.prefix")), "split");
        panel.add(autoTuneMaxAverageSpinner, "gapleft unrel, gapright unrel");
        panel.add(new JLabel(UNIT_MICROS), "wrap");

        // The link's href is the class name of MethodCallRecordingView, and the label is passed
        // through addNavigationLinks before being added.
        panel.add(addNavigationLinks(new HtmlLabel(FrontendMessages.buildText("auto.tuning.instrumentation.info", "Auto-tuning is only performed if the method call recording type is set to \"Instrumentation\" on the <a href=\"{0}\">method call recording tab</a>.").format(MethodCallRecordingView.class.getName()))), "growx");

        return panel;
    }

    private JPanel createCallTreeOptionsPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("call.tree.recording.options.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]"));

        panel.add(new JLabel(FrontendMessages.getMessage("cpu.times.for.instrumentation.label")));
        timeUnitSelector.addToPanel(panel, "split", null, "wrap");

        // Both check boxes span the two columns and carry inline help text.
        ComponentHelper.addWithHelp(instrumentNativeCheckBox, "spanx", panel, FrontendMessages.getText("cpu.profiling.settings.instrument.native", "When instrumenting native methods, the ZendeNo agent has to use special hooks that may potentially break libraries that facilitate native method calls. If that is the case in your application, you can deselect this option."));
        ComponentHelper.addWithHelp(asyncThreadResolutionCheckBox, "spanx", panel, FrontendMessages.getText("cpu.profiling.settings.async.thread.resolution", "For async sampling, a fixed buffer has to be pre-allocated for each thread. If you use a lot of threads and do not require thread resolution in the CPU views, you can reduce memory overhead by selecting this option."));

        return panel;
    }

    private JPanel createExceptionalMethodsPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("exceptional.method.recording.title"));
        panel.setName(EXCEPTIONAL_METHODS_PANEL);
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]", "[][]"));

        // Label in the first column. The spinner and its help label share the second column
        // through split 2.
        panel.add(new JLabel(FrontendMessages.getMessage("maximum.exceptional.recorded.label")));

        panel.add(exceptionalCapSpinner, "split 2");

        panel.add(
                new HelpLabel(
                        HelpLabel.createMoreLink(FrontendMessages.getMessage("exceptional.recording.more"), OUTLIER_DETECTION_KEY),
                        new JComponent[]{exceptionalCapSpinner, timeTypeSelector}
                )
        );

        panel.add(new JLabel(FrontendMessages.getMessage("time.type.exceptional.label")));
        panel.add(timeTypeSelector);

        return panel;
    }

    private JPanel createSplittingPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("call.tree.splitting.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[]unrel[grow]"));
        panel.add(new JLabel(FrontendMessages.getMessage("maximum.splits.label")));
        panel.add(splittingCapSpinner, "split 2");
        // The help text and a more link are joined with a double line break.
        panel.add(new HelpLabel(FrontendMessages.getText("cpu.profiling.splitting.cap", "When the number of method splits is exceeded for a particular splitting type, further splits are consolidated with a description of <tt>[capped nodes]</tt>.") + SwingUtils.doubleLineBreak() + HelpLabel.createMoreLink(FrontendMessages.getMessage("call.tree.splitting.more"), SPLITTING_KEY), new JComponent[]{exceptionalCapSpinner, timeTypeSelector}));

        return panel;
    }

    private JPanel createRequestTrackingPanel() {
        JPanel panel = SwingUtils.createTitledPanel(FrontendMessages.getMessage("request.tracking.title"));
        panel.setLayout(new MigLayout("insets 0, wrap", "[grow]"));

        panel.add(requestTrackingCheckBox, "split 2");
        panel.add(new HelpLabel(FrontendMessages.getText("cpu.profiling.request.tracking", "Async and remote request tracking connects <b>call sites</b> with <b>execution sites</b> in multi-threaded programming and calls between different JVMs. You can change tracking settings in the session startup dialog and with the corresponding tool bar button") + SwingUtils.doubleLineBreak() + HelpLabel.createMoreLink(FrontendMessages.getMessage("remote.tracking.more"), REQUEST_TRACKING_KEY), new JComponent[]{requestTrackingCheckBox}));

        // The label is bound through bindEnabled to the executor check box, whose enabled state
        // updateEnabledStates sets. It starts a new row after an unrelated gap.
        panel.add(SwingLafUtils.bindEnabled(new JLabel(FrontendMessages.getMessage("track.calls.from.non.profiled.classes.label")), executorTrackingCheckBox), "split, newline unrel");
        panel.add(new HelpLabel(FrontendMessages.getText("cpu.profiling.track.filtered", "By default, async calls are not tracked for executor and Kotlin coroutine calls if they occur in non-profiled classes before any profiled class. This avoids confusion from framework internals and lets you focus on your own code.<p>If you are interested in tracking these async executions, you have to enable the corresponding option below.</p>"), new JComponent[]{executorTrackingCheckBox, kotlinTrackingCheckBox}), "gapright unrel");

        panel.add(executorTrackingCheckBox);
        panel.add(kotlinTrackingCheckBox, "wrap");

        return panel;
    }

    /**
     * Records the section for enable toggling and returns it unchanged, so the call can wrap the
     * argument to add.
     */
    private JPanel addToggledPanel(JPanel panel) {
        panelsToToggle.add(panel);
        return panel;
    }

}
