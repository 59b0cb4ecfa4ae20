package com.zendeno.config;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.b.probe.ProbeConfig;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.b.a.signature.ScriptMethodList;
import com.zendeno.config.session.JavaVersion;
import com.zendeno.config.session.JdkSelection;
import com.zendeno.config.session.JdkVersionMode;
import com.zendeno.settings.SettingsCategory;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

/**
 * Profiling settings of a session, kept as XML attributes and child elements and copied between
 * configurations in groups chosen by the change set.
 */
public class ProfilingSettings extends com.zendeno.settings.SessionConfig {
    private static final String AUTO_UPDATE_ALLOCATION_VIEWS_KEY = "autoUpdateAllocationViews";
    private static final String JDK_NAME_KEY = "jdkName";
    private static final String JDK_ID_KEY = "jdkId";
    private static final String JDK_MODE_KEY = "jdkMode";
    private static final String COMPILATION_MODE_KEY = "compilationMode";
    private static final String COMPILATION_TARGET_KEY = "compilationTarget";
    private static final String RECORDING_PROFILE_ID_KEY = "recordingProfileId";
    private static final String MONITOR_BLOCKING_THRESHOLD_KEY = "monitorBlockingThreshold";
    private static final String MONITOR_WAITING_THRESHOLD_KEY = "monitorWaitingThreshold";
    private static final String CALL_TRACER_CAP_KEY = "callTracerCap";
    private static final String CALL_TRACER_RECORD_FILTERED_KEY = "callTracerRecordFiltered";
    public static final int DEFAULT_MONITOR_BLOCKING_THRESHOLD = 1000;
    public static final int DEFAULT_MONITOR_WAITING_THRESHOLD = 100000;
    private static final boolean DEFAULT_AUTO_UPDATE_ALLOCATION_VIEWS = false;
    private static final String DEFAULT_JDK_NAME = "";
    private static final String DEFAULT_JDK_ID = "";
    private static final JdkSelection DEFAULT_JDK_MODE = JdkSelection.DEFAULT;
    private static final JdkVersionMode DEFAULT_COMPILATION_MODE = JdkVersionMode.AUTO;
    /**
     * The default compilation target is whatever JavaVersion declares first, so reordering that
     * enum changes this default.
     */
    private static final JavaVersion DEFAULT_COMPILATION_TARGET = JavaVersion.values()[0];
    private static final String DEFAULT_RECORDING_PROFILE_ID = "";
    private static final int DEFAULT_CALL_TRACER_CAP = 100000;
    private static final boolean DEFAULT_CALL_TRACER_RECORD_FILTERED = false;
    private boolean autoUpdateAllocationViews = DEFAULT_AUTO_UPDATE_ALLOCATION_VIEWS;
    private String jdkName = DEFAULT_JDK_NAME;
    private String jdkId = DEFAULT_JDK_ID;
    private JdkSelection jdkMode = DEFAULT_JDK_MODE;
    private JdkVersionMode compilationMode = DEFAULT_COMPILATION_MODE;
    private JavaVersion compilationTarget = DEFAULT_COMPILATION_TARGET;
    private String recordingProfileId = DEFAULT_RECORDING_PROFILE_ID;
    private int monitorBlockingThreshold = DEFAULT_MONITOR_BLOCKING_THRESHOLD;
    private int monitorWaitingThreshold = DEFAULT_MONITOR_WAITING_THRESHOLD;
    private int callTracerCap = DEFAULT_CALL_TRACER_CAP;
    private boolean callTracerRecordFiltered = DEFAULT_CALL_TRACER_RECORD_FILTERED;
    /**
     * Empty means nothing compiled; writeSettings then skips the element unless
     * isExpandedMode() asks for it.
     */
    protected String compiledScripts = "";
    private ComplexitySettings complexitySettings = new ComplexitySettings();
    private ViewFiltersSettings viewFilters = new ViewFiltersSettings();

    public boolean isAutoUpdateAllocationViews() {
        return this.autoUpdateAllocationViews;
    }

    public void setAutoUpdateAllocationViews(boolean autoUpdateAllocationViews) {
        this.autoUpdateAllocationViews = autoUpdateAllocationViews;
    }

    public String getJdkName() {
        return this.jdkName;
    }

    public String getJdkId() {
        return this.jdkId;
    }

    public void applyJdk(JdkInfo jdk) {
        this.jdkName = jdk.getName();
        this.jdkId = jdk.getKey();
    }

    public JdkSelection getJdkMode() {
        return this.jdkMode;
    }

    public void setJdkMode(JdkSelection jdkMode) {
        this.jdkMode = jdkMode;
    }

    public JdkVersionMode getCompilationMode() {
        return this.compilationMode;
    }

    public void setCompilationMode(JdkVersionMode compilationMode) {
        this.compilationMode = compilationMode;
    }

    public JavaVersion getCompilationTarget() {
        return this.compilationTarget;
    }

    public void setCompilationTarget(JavaVersion compilationTarget) {
        this.compilationTarget = compilationTarget;
    }

    public String getRecordingProfileId() {
        return this.recordingProfileId;
    }

    public void setRecordingProfileId(String recordingProfileId) {
        this.recordingProfileId = recordingProfileId;
    }

    public boolean isCpuProfiling() {
        return this.isEnabled("cpu");
    }

    public boolean isAllocProfiling() {
        return this.isEnabled("alloc");
    }

    public boolean isEnabled(String key) {
        // The recording profile is looked up by id on every call. An id with no matching profile
        // makes every feature report disabled.
        return this.checkEnabled(key, ConfigManager.getInstance().getTelemetryConfig().getRecordingProfile(this.recordingProfileId));
    }

    /**
     * A null profile counts as disabled rather than failing.
     */
    protected boolean checkEnabled(String key, ProfileFilter profileOptions) {
        if (profileOptions == null) {
            return false;
        } else {
            return profileOptions.containsActionKey(key);
        }
    }

    public ComplexitySettings getComplexitySettings() {
        return this.complexitySettings;
    }

    public int getMonitorBlockingThreshold() {
        return this.monitorBlockingThreshold;
    }

    public void setMonitorBlockingThreshold(int monitorBlockingThreshold) {
        this.monitorBlockingThreshold = monitorBlockingThreshold;
    }

    public int getMonitorWaitingThreshold() {
        return this.monitorWaitingThreshold;
    }

    public void setMonitorWaitingThreshold(int monitorWaitingThreshold) {
        this.monitorWaitingThreshold = monitorWaitingThreshold;
    }

    public int getCallTracerCap() {
        return this.callTracerCap;
    }

    public void setCallTracerCap(int callTracerCap) {
        this.callTracerCap = callTracerCap;
    }

    public boolean isCallTracerRecordFiltered() {
        return this.callTracerRecordFiltered;
    }

    public void setCallTracerRecordFiltered(boolean callTracerRecordFiltered) {
        this.callTracerRecordFiltered = callTracerRecordFiltered;
    }

    /**
     * Returns the live view filter object, not a copy, so callers change this configuration
     * directly.
     */
    public ViewFiltersSettings getExtraSettings() {
        return this.viewFilters;
    }

    @Override
    public void writeSettings(Element parentElem) {
        super.writeSettings(parentElem);
        this.complexitySettings.writeChild(parentElem, "complexityMethods");
        this.viewFilters.writeXml(parentElem);
        // An empty script text is written only when isExpandedMode() requires it;
        // otherwise the element is left out.
        if (!this.compiledScripts.isEmpty() || this.isExpandedMode()) {
            Element compiledScriptsElem = new Element("compiledScripts");
            compiledScriptsElem.setText(this.compiledScripts);
            parentElem.addContent(compiledScriptsElem);
        }

    }

    @Override
    protected void writeAdvancedSettings(Element elem) {
        super.writeAdvancedSettings(elem);
        writeBooleanIfChanged(elem, "autoUpdateAllocationViews", this.autoUpdateAllocationViews, false);
        writeAttributeIfChanged(elem, "jdkName", this.jdkName, DEFAULT_JDK_NAME);
        writeAttributeIfChanged(elem, "jdkId", this.jdkId, DEFAULT_JDK_ID);
        writeEnumIfChanged(elem, "jdkMode", this.jdkMode, DEFAULT_JDK_MODE);
        writeEnumIfChanged(elem, "compilationMode", this.compilationMode, DEFAULT_COMPILATION_MODE);
        writeEnumIfChanged(elem, "compilationTarget", this.compilationTarget, DEFAULT_COMPILATION_TARGET);
        writeAttributeIfChanged(elem, "recordingProfileId", this.recordingProfileId, DEFAULT_RECORDING_PROFILE_ID);
        writeIntIfChanged(elem, "monitorBlockingThreshold", this.monitorBlockingThreshold, DEFAULT_MONITOR_BLOCKING_THRESHOLD);
        writeIntIfChanged(elem, "monitorWaitingThreshold", this.monitorWaitingThreshold, DEFAULT_MONITOR_WAITING_THRESHOLD);
        writeIntIfChanged(elem, "callTracerCap", this.callTracerCap, DEFAULT_CALL_TRACER_CAP);
        writeBooleanIfChanged(elem, "callTracerRecordFiltered", this.callTracerRecordFiltered, DEFAULT_CALL_TRACER_RECORD_FILTERED);
    }

    @Override
    public void readSettings(Element configElem) {
        // Each attribute falls back to the field's current value, so an attribute missing from the
        // XML keeps what this object already holds.
        super.readSettings(configElem);
        this.autoUpdateAllocationViews = readBoolean(configElem, "autoUpdateAllocationViews", this.autoUpdateAllocationViews);
        this.jdkName = readString(configElem, "jdkName", this.jdkName);
        this.jdkId = readString(configElem, "jdkId", this.jdkId);
        this.jdkMode = (JdkSelection) readEnum(configElem, "jdkMode", this.jdkMode);
        this.compilationMode = (JdkVersionMode) readEnum(configElem, "compilationMode", this.compilationMode);
        this.compilationTarget = (JavaVersion) readEnum(configElem, "compilationTarget", this.compilationTarget);
        this.recordingProfileId = readString(configElem, "recordingProfileId", this.recordingProfileId);
        this.monitorBlockingThreshold = readInt(configElem, "monitorBlockingThreshold", this.monitorBlockingThreshold);
        this.monitorWaitingThreshold = readInt(configElem, "monitorWaitingThreshold", this.monitorWaitingThreshold);
        this.callTracerCap = readInt(configElem, "callTracerCap", this.callTracerCap);
        this.callTracerRecordFiltered = readBoolean(configElem, "callTracerRecordFiltered", this.callTracerRecordFiltered);
        this.readComplexityMethods(configElem);
        this.viewFilters.readXml(configElem);
        // The compiled scripts are replaced only when the element is present; a missing element
        // keeps the current text.
        Element compiledScriptsElem = configElem.getChild("compiledScripts");
        if (compiledScriptsElem != null) {
            this.compiledScripts = compiledScriptsElem.getText();
        }

    }

    /**
     * Complexity methods are read only when their element exists, which leaves the current
     * settings in place otherwise.
     */
    private void readComplexityMethods(Element parentElem) {
        Element complexityMethodsElem = parentElem.getChild("complexityMethods");
        if (complexityMethodsElem != null) {
            this.complexitySettings.readSettings(complexityMethodsElem);
        }

    }

    @Override
    public void copyTo(com.zendeno.settings.SessionConfig configBase, Set<SettingsCategory> changes) {
        super.copyTo(configBase, changes);
        if (configBase instanceof ProfilingSettings) {
            ProfilingSettings newProfilerSettings = (ProfilingSettings)configBase;
            // Core fields are copied only when the change set includes core changes, so other
            // changes leave the target's core values as they are.
            if (SettingsCategory.hasUiView(changes)) {
                newProfilerSettings.setRecordingProfileId(this.recordingProfileId);
                newProfilerSettings.setMonitorBlockingThreshold(this.getMonitorBlockingThreshold());
                newProfilerSettings.autoUpdateAllocationViews = this.autoUpdateAllocationViews;
                newProfilerSettings.jdkName = this.jdkName;
                newProfilerSettings.jdkId = this.jdkId;
                newProfilerSettings.jdkMode = this.jdkMode;
                newProfilerSettings.compilationMode = this.compilationMode;
                newProfilerSettings.compilationTarget = this.compilationTarget;
                newProfilerSettings.recordingProfileId = this.recordingProfileId;
                newProfilerSettings.compiledScripts = this.compiledScripts;
                newProfilerSettings.monitorBlockingThreshold = this.monitorBlockingThreshold;
                newProfilerSettings.monitorWaitingThreshold = this.monitorWaitingThreshold;
                newProfilerSettings.callTracerCap = this.callTracerCap;
                newProfilerSettings.callTracerRecordFiltered = this.callTracerRecordFiltered;
                // View filters are copied into the target's own instance, which the target keeps.
                this.viewFilters.copyTo(newProfilerSettings.viewFilters);
            }

            // Complexity script settings are copied separately and only for complexity changes.
            if (SettingsCategory.hasAgentView(changes)) {
                copyXml(this.complexitySettings, newProfilerSettings.complexitySettings);
            }
        }

    }

    /**
     * Works out which kinds of change separate this configuration from other, so only the matching
     * parts need to be applied.
     */
    public EnumSet<ChangeKind> findChanges(ProfilingSettings other) {
        EnumSet<ChangeKind> result = EnumSet.noneOf(ChangeKind.class);
        // CORE is added when any listed option differs, and also when accepts returns false
        // for one of them.
        if (!(this.isComponentDetection() == other.isComponentDetection() && this.accepts("componentDetectionEnabled") && this.getTimeType() == other.getTimeType() && this.accepts("timeType") && this.isDisableCPUProfiling() == other.isDisableCPUProfiling() && this.accepts("disableCPUProfiling") && this.getAllocTreeRecordingType() == other.getAllocTreeRecordingType() && this.accepts("allocTreeRecordingType") && this.isShowSystemThreads() == other.isShowSystemThreads() && this.accepts("showSystemThreads") && this.isUtilConcurrentHandling() == other.isUtilConcurrentHandling() && this.accepts("showSystemThreads") && this.isDisableMonitorContentions() == other.isDisableMonitorContentions() && this.accepts("disableMonitorContentions") && this.getMethodCallRecordingType() == other.getMethodCallRecordingType() && this.accepts("methodCallRecordingType") && this.isSamplingNoFilters() == other.isSamplingNoFilters() && this.accepts("samplingNoFilters") && this.internalExcludes == other.internalExcludes && this.accepts("internalExcludes") && this.isLineNumbers() == other.isLineNumbers() && this.accepts("lineNumbers") && this.getSamplingFrequency() == other.getSamplingFrequency() && this.accepts("callStackSamplingMilliSecs") && this.isChronoHeap() == other.isChronoHeap() && this.accepts("chronoHeap") && this.isAllUrls() == other.isAllUrls() && this.accepts("allUrls") && this.getPayloadCap() == other.getPayloadCap() && this.accepts("payloadCap") && this.getPerThreadEventCap() == other.getPerThreadEventCap() && this.accepts("eventCap") && this.getDescriptorCap() == other.getDescriptorCap() && this.accepts("descriptorCap") && this.getHotspotPayloadCap() == other.getHotspotPayloadCap() && this.accepts("hotspotPayloadCap") && this.isRetainStackForHotspotConsolidation() == other.isRetainStackForHotspotConsolidation() && this.accepts("retainStackForHotspotConsolidation") && this.getSplittingCap() == other.getSplittingCap() && this.accepts("splittingCap") && this.getExceptionalCap() == other.getExceptionalCap() && this.accepts("exceptionalCap") && this.getExceptionalTimeType() == other.getExceptionalTimeType() && this.accepts("exceptionalTimeType") && this.getAutoTuneMinPerMille() == other.getAutoTuneMinPerMille() && this.accepts("autoTuneMinPerMille") && this.getAutoTuneMaxAverage() == other.getAutoTuneMaxAverage() && this.accepts("autoTuneMaxAverage") && this.isAsyncThreadResolution() == other.isAsyncThreadResolution() && this.accepts("asyncThreadResolution") && this.isAsyncNativeSampling() == other.isAsyncNativeSampling() && this.accepts("asyncNativeSampling") && this.getAsyncBufferPercentage() == other.getAsyncBufferPercentage() && this.accepts("asyncBufferPercentage") && this.isSamplingPayloadCallStacks() == other.isSamplingPayloadCallStacks() && this.accepts("samplingPayloadCallStacks") && this.isInstrumentNativeMethods() == other.isInstrumentNativeMethods() && this.accepts("instrumentNativeMethods") && this.isAutoTuneInstrumentation() == other.isAutoTuneInstrumentation() && this.accepts("autoTuneInstrumentation") && this.isAnnotateCustomPayloads() == other.isAnnotateCustomPayloads() && this.accepts("annotateCustomPayloads") && this.getFiltersConfig().getFilters().equals(other.getFiltersConfig().getFilters()) && this.accepts("filtersConfig") && this.getExceptionalMethods().getMethods().equals(other.getExceptionalMethods().getMethods()) && this.accepts("exceptionalMethodsConfig") && this.getIgnoredMethods().getMethods().equals(other.getIgnoredMethods().getMethods()) && this.accepts("ignoredMethodsConfig"))) {
            result.add(ChangeKind.CORE);
        }

        // A change in allocation frequency alone is reported as ALLOC_FREQUENCY, not CORE.
        if (this.getAllocationFrequency() != other.getAllocationFrequency()) {
            result.add(ChangeKind.ALLOC_FREQUENCY);
        }

        result.addAll(ScriptMethodList.compareScriptLists(ChangeKind.CORE, this.getSplitMethods(), other.getSplitMethods()));
        result.addAll(ScriptMethodList.compareScriptLists(ChangeKind.COMPLEXITY_METHODS, this.getComplexitySettings(), other.getComplexitySettings()));
        result.addAll(this.getCustomTelemetries().getChangedTypes(other.getCustomTelemetries()));
        // Builtin scripts missing on either side are compared against a fresh default script
        Set<String> builtins = Stream.concat(this.getProbeConfigs().keySet().stream(), other.getProbeConfigs().keySet().stream()).filter((s) -> {
            return s.startsWith("builtin.");
        }).collect(Collectors.toSet());
        Iterator keyIterator = builtins.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            result.addAll(ProbeConfig.diff(this.orNewScript(key, (ProbeConfig)this.getProbeConfigs().get(key)), this.orNewScript(key, (ProbeConfig)other.getProbeConfigs().get(key))));
        }

        return result;
    }

    /**
     * Stands in a fresh ProbeConfig for the key when one side has no entry.
     */
    private ProbeConfig orNewScript(String key, ProbeConfig builtinScript) {
        if (builtinScript != null) {
            return builtinScript;
        } else {
            return new ProbeConfig(key);
        }
    }
}
