package com.zendeno.config;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.config.builtin.BuiltinScript;
import com.zendeno.config.options.JdkSource;
import com.zendeno.config.options.ProfileOptions;
import com.zendeno.config.scripts.ScriptSettingsBase;
import com.zendeno.config.session.JavaVersion;
import com.zendeno.config.session.JdkSelection;
import com.zendeno.config.session.JdkVersionMode;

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
public class ProfilingSettings extends ConfigBase {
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
     * Empty means nothing compiled; writeXml then skips the element unless
     * isAlwaysWriteCompiledScripts() asks for it.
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

    public void applyJdk(JdkSource jdk) {
        this.jdkName = jdk.getName();
        this.jdkId = jdk.getId();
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
        return this.checkEnabled(key, ConfigManager.getInstance().getTelemetryConfig().findRecordingProfile(this.recordingProfileId));
    }

    /**
     * A null profile counts as disabled rather than failing.
     */
    protected boolean checkEnabled(String key, ProfileOptions profileOptions) {
        if (profileOptions == null) {
            return false;
        } else {
            return profileOptions.isEnabled(key);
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
    public void writeXml(Element parentElem) {
        super.writeXml(parentElem);
        this.complexitySettings.writeElement(parentElem, "complexityMethods");
        this.viewFilters.writeXml(parentElem);
        // An empty script text is written only when isAlwaysWriteCompiledScripts() requires it;
        // otherwise the element is left out.
        if (!this.compiledScripts.isEmpty() || this.isAlwaysWriteCompiledScripts()) {
            Element compiledScriptsElem = new Element("compiledScripts");
            compiledScriptsElem.setText(this.compiledScripts);
            parentElem.addContent(compiledScriptsElem);
        }

    }

    @Override
    protected void writeXmlAttributes(Element elem) {
        super.writeXmlAttributes(elem);
        this.putAttribute(elem, "autoUpdateAllocationViews", this.autoUpdateAllocationViews, false);
        this.putAttribute(elem, "jdkName", this.jdkName, DEFAULT_JDK_NAME);
        this.putAttribute(elem, "jdkId", this.jdkId, DEFAULT_JDK_ID);
        this.putAttribute(elem, "jdkMode", this.jdkMode, DEFAULT_JDK_MODE);
        this.putAttribute(elem, "compilationMode", this.compilationMode, DEFAULT_COMPILATION_MODE);
        this.putAttribute(elem, "compilationTarget", this.compilationTarget, DEFAULT_COMPILATION_TARGET);
        this.putAttribute(elem, "recordingProfileId", this.recordingProfileId, DEFAULT_RECORDING_PROFILE_ID);
        this.putAttribute(elem, "monitorBlockingThreshold", this.monitorBlockingThreshold, DEFAULT_MONITOR_BLOCKING_THRESHOLD);
        this.putAttribute(elem, "monitorWaitingThreshold", this.monitorWaitingThreshold, DEFAULT_MONITOR_WAITING_THRESHOLD);
        this.putAttribute(elem, "callTracerCap", this.callTracerCap, DEFAULT_CALL_TRACER_CAP);
        this.putAttribute(elem, "callTracerRecordFiltered", this.callTracerRecordFiltered, DEFAULT_CALL_TRACER_RECORD_FILTERED);
    }

    @Override
    public void readXml(Element configElem) {
        // Each attribute falls back to the field's current value, so an attribute missing from the
        // XML keeps what this object already holds.
        super.readXml(configElem);
        this.autoUpdateAllocationViews = this.getBooleanAttribute(configElem, "autoUpdateAllocationViews", this.autoUpdateAllocationViews);
        this.jdkName = this.getStringAttribute(configElem, "jdkName", this.jdkName);
        this.jdkId = this.getStringAttribute(configElem, "jdkId", this.jdkId);
        this.jdkMode = (JdkSelection) this.getEnumAttribute(configElem, "jdkMode", this.jdkMode);
        this.compilationMode = (JdkVersionMode) this.getEnumAttribute(configElem, "compilationMode", this.compilationMode);
        this.compilationTarget = (JavaVersion) this.getEnumAttribute(configElem, "compilationTarget", this.compilationTarget);
        this.recordingProfileId = this.getStringAttribute(configElem, "recordingProfileId", this.recordingProfileId);
        this.monitorBlockingThreshold = this.getIntAttribute(configElem, "monitorBlockingThreshold", this.monitorBlockingThreshold);
        this.monitorWaitingThreshold = this.getIntAttribute(configElem, "monitorWaitingThreshold", this.monitorWaitingThreshold);
        this.callTracerCap = this.getIntAttribute(configElem, "callTracerCap", this.callTracerCap);
        this.callTracerRecordFiltered = this.getBooleanAttribute(configElem, "callTracerRecordFiltered", this.callTracerRecordFiltered);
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
            this.complexitySettings.readElement(complexityMethodsElem);
        }

    }

    @Override
    public void copyTo(ConfigBase configBase, Set<SettingsChange> changes) {
        super.copyTo(configBase, changes);
        if (configBase instanceof ProfilingSettings) {
            ProfilingSettings newProfilerSettings = (ProfilingSettings)configBase;
            // Core fields are copied only when the change set includes core changes, so other
            // changes leave the target's core values as they are.
            if (SettingsChange.containsCore(changes)) {
                newProfilerSettings.setRecordingProfileId(this.recordingProfileId);
                newProfilerSettings.setMonitorBlockingThreshold(this.getBlockingThreshold());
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
            if (SettingsChange.containsComplexity(changes)) {
                copyScriptSettings(this.complexitySettings, newProfilerSettings.complexitySettings);
            }
        }

    }

    /**
     * Works out which kinds of change separate this configuration from other, so only the matching
     * parts need to be applied.
     */
    public EnumSet<ChangeKind> findChanges(ProfilingSettings other) {
        EnumSet<ChangeKind> result = EnumSet.noneOf(ChangeKind.class);
        // CORE is added when any listed option differs, and also when checkOption returns false
        // for one of them.
        if (!(this.getComponentDetectionEnabled() == other.getComponentDetectionEnabled() && this.checkOption("componentDetectionEnabled") && this.getTimeType() == other.getTimeType() && this.checkOption("timeType") && this.getDisableCpuProfiling() == other.getDisableCpuProfiling() && this.checkOption("disableCPUProfiling") && this.getAllocTreeRecordingType() == other.getAllocTreeRecordingType() && this.checkOption("allocTreeRecordingType") && this.getShowSystemThreads() == other.getShowSystemThreads() && this.checkOption("showSystemThreads") && this.getSystemThreadsMode() == other.getSystemThreadsMode() && this.checkOption("showSystemThreads") && this.getDisableMonitorContentions() == other.getDisableMonitorContentions() && this.checkOption("disableMonitorContentions") && this.getMethodCallRecordingType() == other.getMethodCallRecordingType() && this.checkOption("methodCallRecordingType") && this.getSamplingNoFilters() == other.getSamplingNoFilters() && this.checkOption("samplingNoFilters") && this.internalExcludes == other.internalExcludes && this.checkOption("internalExcludes") && this.getLineNumbers() == other.getLineNumbers() && this.checkOption("lineNumbers") && this.getCallStackSamplingMilliSecs() == other.getCallStackSamplingMilliSecs() && this.checkOption("callStackSamplingMilliSecs") && this.getChronoHeap() == other.getChronoHeap() && this.checkOption("chronoHeap") && this.getAllUrls() == other.getAllUrls() && this.checkOption("allUrls") && this.getPayloadCap() == other.getPayloadCap() && this.checkOption("payloadCap") && this.getEventCap() == other.getEventCap() && this.checkOption("eventCap") && this.getDescriptorCap() == other.getDescriptorCap() && this.checkOption("descriptorCap") && this.getHotspotPayloadCap() == other.getHotspotPayloadCap() && this.checkOption("hotspotPayloadCap") && this.getRetainStackForHotspotConsolidation() == other.getRetainStackForHotspotConsolidation() && this.checkOption("retainStackForHotspotConsolidation") && this.getSplittingCap() == other.getSplittingCap() && this.checkOption("splittingCap") && this.getExceptionalCap() == other.getExceptionalCap() && this.checkOption("exceptionalCap") && this.getExceptionalTimeType() == other.getExceptionalTimeType() && this.checkOption("exceptionalTimeType") && this.getAutoTuneMinPerMille() == other.getAutoTuneMinPerMille() && this.checkOption("autoTuneMinPerMille") && this.getAutoTuneMaxAverage() == other.getAutoTuneMaxAverage() && this.checkOption("autoTuneMaxAverage") && this.getAsyncThreadResolution() == other.getAsyncThreadResolution() && this.checkOption("asyncThreadResolution") && this.getAsyncNativeSampling() == other.getAsyncNativeSampling() && this.checkOption("asyncNativeSampling") && this.getAsyncBufferPercentage() == other.getAsyncBufferPercentage() && this.checkOption("asyncBufferPercentage") && this.getSamplingPayloadCallStacks() == other.getSamplingPayloadCallStacks() && this.checkOption("samplingPayloadCallStacks") && this.getInstrumentNativeMethods() == other.getInstrumentNativeMethods() && this.checkOption("instrumentNativeMethods") && this.getAutoTuneInstrumentation() == other.getAutoTuneInstrumentation() && this.checkOption("autoTuneInstrumentation") && this.getAnnotateCustomPayloads() == other.getAnnotateCustomPayloads() && this.checkOption("annotateCustomPayloads") && this.getFiltersConfig().getFilters().equals(other.getFiltersConfig().getFilters()) && this.checkOption("filtersConfig") && this.getExceptionalMethodsConfig().getMethods().equals(other.getExceptionalMethodsConfig().getMethods()) && this.checkOption("exceptionalMethodsConfig") && this.getIgnoredMethodsConfig().getMethods().equals(other.getIgnoredMethodsConfig().getMethods()) && this.checkOption("ignoredMethodsConfig"))) {
            result.add(ChangeKind.CORE);
        }

        // A change in allocation frequency alone is reported as ALLOC_FREQUENCY, not CORE.
        if (this.getAllocFrequency() != other.getAllocFrequency()) {
            result.add(ChangeKind.ALLOC_FREQUENCY);
        }

        result.addAll(ScriptSettingsBase.collectChanges(ChangeKind.CORE, this.getCoreScriptSettings(), other.getCoreScriptSettings()));
        result.addAll(ScriptSettingsBase.collectChanges(ChangeKind.COMPLEXITY_METHODS, this.getComplexitySettings(), other.getComplexitySettings()));
        result.addAll(this.getAdditionalSettings().findChanges(other.getAdditionalSettings()));
        // Builtin scripts missing on either side are compared against a fresh default script
        Set<String> builtins = Stream.concat(this.getScriptMap().keySet().stream(), other.getScriptMap().keySet().stream()).filter((s) -> {
            return s.startsWith("builtin.");
        }).collect(Collectors.toSet());
        Iterator keyIterator = builtins.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            result.addAll(BuiltinScript.compare(this.orNewScript(key, (BuiltinScript)this.getScriptMap().get(key)), this.orNewScript(key, (BuiltinScript)other.getScriptMap().get(key))));
        }

        return result;
    }

    /**
     * Stands in a fresh BuiltinScript for the key when one side has no entry.
     */
    private BuiltinScript orNewScript(String key, BuiltinScript builtinScript) {
        if (builtinScript != null) {
            return builtinScript;
        } else {
            return new BuiltinScript(key);
        }
    }
}
