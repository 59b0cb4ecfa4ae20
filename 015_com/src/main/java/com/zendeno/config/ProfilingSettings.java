/*
 * A session configuration that adds profiling options on top of SessionConfig: JDK choice,
 * compilation mode and target, recording profile, monitor thresholds, call tracer limits,
 * allocation sampling, async sampling, request tracking, complexity methods, view filters,
 * compiled scripts and per-probe agent configurations. Several setters write both the base and
 * this class's own field, so the two copies hold the same value. writeSettings lets the base write
 * first, then rewrites the attributes and replaces the complexityMethods and compiledScripts
 * children with this class's versions. readSettings reads the base first and then each field,
 * using the current value as the fallback. copyTo copies selected groups of settings depending on
 * the changed categories, and findChanges turns the differences between two sessions into
 * ChangeKind flags.
 */
package com.zendeno.config;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.httpclient.HttpClientProbeSettings;
import com.zendeno.agent.session.XmlElements;
import com.zendeno.export.AppSettings;
import com.zendeno.filter.NamedFilterList;
import com.zendeno.probe.config.NamedScriptProbeGroup;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.settings3.ProfileFilter;
import com.welneria.framework.util.PersistentEnum;
import com.zendeno.settings.telemetry.TelemetryConfig;
import com.zendeno.viewfilter.method.MethodCollection;
import com.zendeno.config.session.JavaVersion;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.launch.JdkDetectionMode;
import com.zendeno.settings.SettingsCategory;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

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
    /**
     * Measured in the same units the agent uses; public so that other code can show or reset to
     * the default.
     */
    public static final int DEFAULT_MONITOR_BLOCKING_THRESHOLD = 1000;
    public static final int DEFAULT_MONITOR_WAITING_THRESHOLD = 100000;
    private static final boolean DEFAULT_AUTO_UPDATE_ALLOCATION_VIEWS = false;
    private static final String DEFAULT_JDK_NAME = "";
    private static final String DEFAULT_JDK_ID = "";
    private static final JdkOverrideMode DEFAULT_JDK_MODE = JdkOverrideMode.DEFAULT;
    private static final JdkDetectionMode DEFAULT_COMPILATION_MODE = JdkDetectionMode.AUTO;
    /**
     * The first declared JavaVersion is the default target.
     */
    private static final JavaVersion DEFAULT_COMPILATION_TARGET = JavaVersion.values()[0];
    private static final String DEFAULT_RECORDING_PROFILE_ID = "";
    private static final int DEFAULT_CALL_TRACER_CAP = 100000;
    private static final boolean DEFAULT_CALL_TRACER_RECORD_FILTERED = false;
    /**
     * Every field starts at the default that writeAdvancedSettings compares against, so in compact
     * mode an untouched session writes none of these attributes.
     */
    private boolean autoUpdateAllocationViews = DEFAULT_AUTO_UPDATE_ALLOCATION_VIEWS;
    private String jdkName = DEFAULT_JDK_NAME;
    private String jdkId = DEFAULT_JDK_ID;
    private JdkOverrideMode jdkMode = DEFAULT_JDK_MODE;
    private JdkDetectionMode compilationMode = DEFAULT_COMPILATION_MODE;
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
    /**
     * The defaults 10, true, true, false and 100 for this field and the next four are repeated as
     * literals in writeAdvancedSettings, so a change here must be made there too.
     */
    private int allocationFrequency = 10;
    protected boolean internalExcludes = true;
    private boolean asyncThreadResolution = true;
    private boolean asyncNativeSampling = false;
    private int asyncBufferPercentage = 100;
    /**
     * Ids of the request tracking kinds that are switched off; every kind is on by default.
     */
    private final Set<Integer> disabledRequestTracking = new java.util.TreeSet<>();
    private boolean trackFilteredExecutors = false;
    private boolean trackFilteredKotlinCoroutines = false;
    /**
     * Keyed by probe name and filled lazily by getProbeConfiguration; writeSettings, readSettings
     * and copyTo do not touch it.
     */
    private final Map<String, ProbeConfiguration> probeConfigurations = new HashMap<>();
    /**
     * Set on sessions the configuration creates as fresh defaults (the default session and its
     * reference copy), not on sessions read from a file.
     */
    private transient boolean createDefaults = false;
    private ComplexitySettings complexitySettings = new ComplexitySettings();
    private ViewFiltersSettings viewFilters = new ViewFiltersSettings();

    public boolean isAutoUpdateAllocationViews() {
        return this.autoUpdateAllocationViews;
    }

    public void setAutoUpdateAllocationViews(boolean autoUpdateAllocationViews) {
        // The base is updated first, then this class's copy, so both report the same value.
        super.setAutoUpdateAllocationViews(autoUpdateAllocationViews);
        this.autoUpdateAllocationViews = autoUpdateAllocationViews;
    }

    public String getJdkName() {
        return this.jdkName;
    }

    public String getJdkId() {
        return this.jdkId;
    }

    /**
     * Stores both the display name and the key of the installation; only these two strings are
     * persisted.
     */
    public void applyJdk(JdkInstallation jdk) {
        super.setJdk(jdk);
        this.jdkName = jdk.getName();
        this.jdkId = jdk.getKey();
    }

    /**
     * The base stores the same settings under the same keys; both copies are kept in step.
     */
    @Override
    public void setJdk(JdkInstallation jdk) {
        applyJdk(jdk);
    }

    @Override
    public void setEnumValue(Enum value) {
        setJdkMode((JdkOverrideMode) value);
    }

    public JdkOverrideMode getJdkMode() {
        return this.jdkMode;
    }

    public void setJdkMode(JdkOverrideMode jdkMode) {
        super.setJdkMode(jdkMode);
        this.jdkMode = jdkMode;
    }

    public JdkDetectionMode getCompilationMode() {
        return this.compilationMode;
    }

    public void setCompilationMode(JdkDetectionMode compilationMode) {
        super.setCompilationMode(compilationMode);
        this.compilationMode = compilationMode;
    }

    public JavaVersion getCompilationTarget() {
        return this.compilationTarget;
    }

    public void setCompilationTarget(JavaVersion compilationTarget) {
        super.setCompilationTarget(compilationTarget);
        this.compilationTarget = compilationTarget;
    }

    /**
     * The session id is the key of the base configuration.
     */
    public String getSessionId() {
        return this.getKey();
    }

    public String getRecordingProfileId() {
        return this.recordingProfileId;
    }

    public void setRecordingProfileId(String recordingProfileId) {
        super.setRecordingProfileId(recordingProfileId);
        this.recordingProfileId = recordingProfileId;
    }

    public boolean isCpuProfiling() {
        return this.isEnabled("cpu");
    }

    public boolean isAllocProfiling() {
        return this.isEnabled("alloc");
    }

    public boolean isEnabled(String key) {
        // The recording profile is looked up in the global configuration on every call, so a
        // change to the profile takes effect at once; an unknown id yields null and therefore
        // false.
        return this.checkEnabled(key, ConfigManager.getInstance().getTelemetryConfig().findRecordingProfile(this.recordingProfileId));
    }

    /**
     * A null profile counts as "not enabled" rather than as an error.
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

    /**
     * No range check is made; any int is stored and later written if it differs from the default.
     */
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

    public int getAllocationFrequency() {
        return this.allocationFrequency;
    }

    public void setAllocationFrequency(int allocationFrequency) {
        this.allocationFrequency = allocationFrequency;
    }

    public void setInternalExcludes(boolean internalExcludes) {
        this.internalExcludes = internalExcludes;
    }

    public boolean isAsyncThreadResolution() {
        return this.asyncThreadResolution;
    }

    public void setAsyncThreadResolution(boolean asyncThreadResolution) {
        this.asyncThreadResolution = asyncThreadResolution;
    }

    public boolean isAsyncNativeSampling() {
        return this.asyncNativeSampling;
    }

    public void setAsyncNativeSampling(boolean asyncNativeSampling) {
        this.asyncNativeSampling = asyncNativeSampling;
    }

    public int getAsyncBufferPercentage() {
        return this.asyncBufferPercentage;
    }

    public void setAsyncBufferPercentage(int asyncBufferPercentage) {
        this.asyncBufferPercentage = asyncBufferPercentage;
    }

    /**
     * The allocation sampling of the session: every n-th allocation is recorded, 0 records all.
     */
    public com.zendeno.core.jfr.AllocationConfig getAllocationConfig() {
        return new com.zendeno.core.jfr.AllocationConfig(this.allocationFrequency);
    }

    public void setAllocationConfig(com.zendeno.core.jfr.AllocationConfig allocationConfig) {
        // Only the sampling interval is kept from the given object; getAllocationConfig builds a
        // new object from it each time.
        this.allocationFrequency = allocationConfig.getSamplingInterval();
    }

    public boolean isRequestTrackingEnabled(int id) {
        // Absence from the disabled set means enabled, so an id that was never configured reports
        // true.
        return !this.disabledRequestTracking.contains(id);
    }

    public void setRequestTrackingEnabled(int id, boolean enabled) {
        // Adding and removing are idempotent. Because the set is a TreeSet, the ids are written in
        // ascending order.
        if (enabled)
            this.disabledRequestTracking.remove(id);
        else
            this.disabledRequestTracking.add(id);
    }

    public boolean isTrackFilteredExecutors() {
        return this.trackFilteredExecutors;
    }

    public void setTrackFilteredExecutors(boolean trackFilteredExecutors) {
        this.trackFilteredExecutors = trackFilteredExecutors;
    }

    public boolean isTrackFilteredKotlinCoroutines() {
        return this.trackFilteredKotlinCoroutines;
    }

    public void setTrackFilteredKotlinCoroutines(boolean trackFilteredKotlinCoroutines) {
        this.trackFilteredKotlinCoroutines = trackFilteredKotlinCoroutines;
    }

    public boolean isCreateDefaults() {
        return this.createDefaults;
    }

    /**
     * Transient and not written by writeSettings, so the flag lasts only as long as this object.
     */
    public void setCreateDefaults(boolean createDefaults) {
        this.createDefaults = createDefaults;
    }

    /**
     * Takes the defaults of the global settings: the default filter template (or the default
     * excludes when there is none), the default trigger set and the default script probe set
     * (each emptied when there is none).
     */
    public void applyDefaults() {
        AppSettings settings = ConfigManager.getInstance().getTelemetryConfig();
        NamedFilterList filterTemplate = settings.findFilterTemplate(settings.getDefaultFilterTemplateId());
        if (filterTemplate != null) {
            filterTemplate.copyInto(this.getFilters());
        } else {
            this.resetFilters();
        }
        this.initIgnoredMethods();
        TriggerGroup triggerSet = settings.findTriggerSet(settings.getDefaultTriggerSetId());
        if (triggerSet != null) {
            // When there is no default set, the trigger list is emptied so that no earlier
            // triggers remain.
            triggerSet.addCopyTo(this.getTriggers());
        } else {
            this.getTriggers().getTriggers().clear();
        }
        NamedScriptProbeGroup probeSet = settings.findScriptProbeSet(settings.getDefaultScriptProbeSetId());
        if (probeSet != null) {
            probeSet.exportTo(this.getScriptProbes());
        } else {
            this.getScriptProbes().getScriptProbes().clear();
        }
    }

    /**
     * The agent-side configuration of a built-in probe by probe name. With create, a missing one
     * is made: the HTTP client probe gets its settings object, other probes the agent's
     * configuration class for the name (null when the probe has none).
     */
    public ProbeConfiguration getProbeConfiguration(String probeName, boolean create) {
        ProbeConfiguration configuration = this.probeConfigurations.get(probeName);
        if (configuration == null && create) {
            // The HTTP client probe is the one name with its own settings class; every other name
            // goes through XmlElements.
            configuration = "builtin.HttpClientProbe".equals(probeName) ? new HttpClientProbeSettings() : XmlElements.createProbe(probeName);
            // A null result is not cached, so every later call with create asks XmlElements again.
            if (configuration != null) {
                this.probeConfigurations.put(probeName, configuration);
            }
        }
        return configuration;
    }

    /**
     * Same as the accepts check of the settings comparison: a subclass leaves a setting out of
     * findChanges by returning false.
     */
    protected boolean accepts(String key) {
        return this.isSettingComparable(key);
    }

    /**
     * Writes an enum under its XML value; in compact mode a value equal to its default is left out.
     */
    protected static void writeEnumIfChanged(Element e, String key, PersistentEnum value, PersistentEnum defaultValue) {
        if (isExpandedMode() || value != defaultValue) {
            writeEnum(e, key, value);
        }
    }

    public ViewFiltersSettings getExtraSettings() {
        return this.viewFilters;
    }

    @Override
    public void writeSettings(Element parentElem) {
        // The base must write first, because the steps below rely on removing and overriding what
        // it wrote.
        super.writeSettings(parentElem);
        // The base configuration has already written attributes under the same names; all of
        // these are written here so that this class's values win over the base's.
        this.runExpanded(() -> {
            this.writeAdvancedSettings(parentElem);
            return null;
        });
        // The base writes its own complexity methods element; this class's one replaces it.
        parentElem.removeChildren("complexityMethods");
        Element complexityMethodsElem = new Element("complexityMethods");
        this.complexitySettings.writeSettings(complexityMethodsElem);
        parentElem.addContent(complexityMethodsElem);
        // The view filters write into the parent element itself rather than into a child of their
        // own.
        this.viewFilters.writeXml(parentElem);
        // An empty script text is written only when isExpandedMode() requires it;
        // otherwise the element is left out.
        // The base writes its own compiled scripts element; this class's one replaces it.
        parentElem.removeChildren("compiledScripts");
        if (!this.compiledScripts.isEmpty() || this.isExpandedMode()) {
            Element compiledScriptsElem = new Element("compiledScripts");
            compiledScriptsElem.setText(this.compiledScripts);
            parentElem.addContent(compiledScriptsElem);
        }

    }

    /**
     * Each value is compared with its default. Compact mode leaves out the ones that are
     * unchanged, so readSettings then falls back to the field's current value for them.
     */
    protected void writeAdvancedSettings(Element elem) {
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
        writeIntIfChanged(elem, "allocationFrequency", this.allocationFrequency, 10);
        writeBooleanIfChanged(elem, "internalExcludes", this.internalExcludes, true);
        writeBooleanIfChanged(elem, "asyncThreadResolution", this.asyncThreadResolution, true);
        writeBooleanIfChanged(elem, "asyncNativeSampling", this.asyncNativeSampling, false);
        writeIntIfChanged(elem, "asyncBufferPercentage", this.asyncBufferPercentage, 100);
        // The ids are joined with commas, so {3, 7} becomes "3,7" and an empty set becomes "",
        // which matches the default and is skipped in compact mode.
        writeAttributeIfChanged(elem, "disabledRequestTracking", this.disabledRequestTracking.stream().map(String::valueOf).collect(Collectors.joining(",")), "");
        writeBooleanIfChanged(elem, "trackFilteredExecutors", this.trackFilteredExecutors, false);
        writeBooleanIfChanged(elem, "trackFilteredKotlinCoroutines", this.trackFilteredKotlinCoroutines, false);
    }

    @Override
    public void readSettings(Element configElem) {
        // Every read below uses the current field value as its fallback, so attributes missing
        // from the XML leave the fields untouched.
        super.readSettings(configElem);
        this.autoUpdateAllocationViews = readBoolean(configElem, "autoUpdateAllocationViews", this.autoUpdateAllocationViews);
        this.jdkName = readString(configElem, "jdkName", this.jdkName);
        this.jdkId = readString(configElem, "jdkId", this.jdkId);
        this.jdkMode = (JdkOverrideMode) readEnum(configElem, "jdkMode", this.jdkMode);
        this.compilationMode = (JdkDetectionMode) readEnum(configElem, "compilationMode", this.compilationMode);
        this.compilationTarget = (JavaVersion) readEnum(configElem, "compilationTarget", this.compilationTarget);
        this.recordingProfileId = readString(configElem, "recordingProfileId", this.recordingProfileId);
        this.monitorBlockingThreshold = readInt(configElem, "monitorBlockingThreshold", this.monitorBlockingThreshold);
        this.monitorWaitingThreshold = readInt(configElem, "monitorWaitingThreshold", this.monitorWaitingThreshold);
        this.callTracerCap = readInt(configElem, "callTracerCap", this.callTracerCap);
        this.callTracerRecordFiltered = readBoolean(configElem, "callTracerRecordFiltered", this.callTracerRecordFiltered);
        this.allocationFrequency = readInt(configElem, "allocationFrequency", this.allocationFrequency);
        this.internalExcludes = readBoolean(configElem, "internalExcludes", this.internalExcludes);
        this.asyncThreadResolution = readBoolean(configElem, "asyncThreadResolution", this.asyncThreadResolution);
        this.asyncNativeSampling = readBoolean(configElem, "asyncNativeSampling", this.asyncNativeSampling);
        this.asyncBufferPercentage = readInt(configElem, "asyncBufferPercentage", this.asyncBufferPercentage);
        // The null fallback separates a missing attribute, which keeps the current set, from a
        // present one, which replaces it. For example, "3, ,7" gives {3, 7}. A non-numeric id
        // throws a NumberFormatException.
        String disabledTracking = readString(configElem, "disabledRequestTracking", null);
        if (disabledTracking != null) {
            this.disabledRequestTracking.clear();
            for (String id : disabledTracking.split(","))
                if (!id.trim().isEmpty())
                    this.disabledRequestTracking.add(Integer.parseInt(id.trim()));
        }
        this.trackFilteredExecutors = readBoolean(configElem, "trackFilteredExecutors", this.trackFilteredExecutors);
        this.trackFilteredKotlinCoroutines = readBoolean(configElem, "trackFilteredKotlinCoroutines", this.trackFilteredKotlinCoroutines);
        this.readComplexityMethods(configElem);
        this.viewFilters.readXml(configElem);
        // Without the element, the current script text is kept.
        Element compiledScriptsElem = configElem.getChild("compiledScripts");
        if (compiledScriptsElem != null) {
            this.compiledScripts = compiledScriptsElem.getText();
        }

    }

    private void readComplexityMethods(Element parentElem) {
        Element complexityMethodsElem = parentElem.getChild("complexityMethods");
        // A missing element leaves the complexity methods as they are instead of clearing them.
        if (complexityMethodsElem != null) {
            this.complexitySettings.readSettings(complexityMethodsElem);
        }

    }

    /**
     * The base state is always copied. The profiling fields are copied only when the target is
     * also a ProfilingSettings, and then only for the categories in changes.
     */
    public void copyTo(com.zendeno.settings.SessionConfig configBase, Set<SettingsCategory> changes) {
        super.copyTo(configBase);
        if (configBase instanceof ProfilingSettings) {
            ProfilingSettings newProfilerSettings = (ProfilingSettings)configBase;
            if (SettingsCategory.hasUiView(changes)) {
                // The setter also updates the base copy; the direct assignments that follow then
                // set the fields of this class.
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
                newProfilerSettings.allocationFrequency = this.allocationFrequency;
                newProfilerSettings.internalExcludes = this.internalExcludes;
                newProfilerSettings.asyncThreadResolution = this.asyncThreadResolution;
                newProfilerSettings.asyncNativeSampling = this.asyncNativeSampling;
                newProfilerSettings.asyncBufferPercentage = this.asyncBufferPercentage;
                // The target's final set is cleared and refilled rather than shared, so later
                // edits on either side stay separate.
                newProfilerSettings.disabledRequestTracking.clear();
                newProfilerSettings.disabledRequestTracking.addAll(this.disabledRequestTracking);
                newProfilerSettings.trackFilteredExecutors = this.trackFilteredExecutors;
                newProfilerSettings.trackFilteredKotlinCoroutines = this.trackFilteredKotlinCoroutines;
                this.viewFilters.copyTo(newProfilerSettings.viewFilters);
            }

            if (SettingsCategory.hasAgentView(changes)) {
                // Copying through an XML string gives the target its own method objects instead of
                // sharing this session's.
                newProfilerSettings.complexitySettings.fromXmlString(this.complexitySettings.toXmlString());
            }
        }

    }

    /**
     * Builds one set of flags from separate checks: CORE for the core options, ALLOC_FREQUENCY,
     * COMPLEXITY_METHODS, CUSTOM_TELEMETRIES and per-probe flags. An empty set means no relevant
     * difference was found.
     */
    public EnumSet<ChangeKind> findChanges(ProfilingSettings other) {
        EnumSet<ChangeKind> result = EnumSet.noneOf(ChangeKind.class);
        // CORE is added when any listed option differs, and also when accepts returns false
        // for one of them.
        if (!(this.isComponentDetection() == other.isComponentDetection() && this.accepts("componentDetectionEnabled") && this.getTimeType() == other.getTimeType() && this.accepts("timeType") && this.isDisableCPUProfiling() == other.isDisableCPUProfiling() && this.accepts("disableCPUProfiling") && this.getAllocTreeRecordingType() == other.getAllocTreeRecordingType() && this.accepts("allocTreeRecordingType") && this.isShowSystemThreads() == other.isShowSystemThreads() && this.accepts("showSystemThreads") && this.isUtilConcurrentHandling() == other.isUtilConcurrentHandling() && this.accepts("showSystemThreads") && this.isDisableMonitorContentions() == other.isDisableMonitorContentions() && this.accepts("disableMonitorContentions") && this.getInstrumentationType() == other.getInstrumentationType() && this.accepts("methodCallRecordingType") && this.isSamplingNoFilters() == other.isSamplingNoFilters() && this.accepts("samplingNoFilters") && this.internalExcludes == other.internalExcludes && this.accepts("internalExcludes") && this.isLineNumbers() == other.isLineNumbers() && this.accepts("lineNumbers") && this.getSamplingFrequency() == other.getSamplingFrequency() && this.accepts("callStackSamplingMilliSecs") && this.isChronoHeap() == other.isChronoHeap() && this.accepts("chronoHeap") && this.isAllUrls() == other.isAllUrls() && this.accepts("allUrls") && this.getPayloadCap() == other.getPayloadCap() && this.accepts("payloadCap") && this.getEventCap() == other.getEventCap() && this.accepts("eventCap") && this.getDescriptorCap() == other.getDescriptorCap() && this.accepts("descriptorCap") && this.getHotspotPayloadCap() == other.getHotspotPayloadCap() && this.accepts("hotspotPayloadCap") && this.isRetainStackForHotspotConsolidation() == other.isRetainStackForHotspotConsolidation() && this.accepts("retainStackForHotspotConsolidation") && this.getSplittingCap() == other.getSplittingCap() && this.accepts("splittingCap") && this.getExceptionalCap() == other.getExceptionalCap() && this.accepts("exceptionalCap") && this.getExceptionalTimeType() == other.getExceptionalTimeType() && this.accepts("exceptionalTimeType") && this.getAutoTuneMinPerMille() == other.getAutoTuneMinPerMille() && this.accepts("autoTuneMinPerMille") && this.getAutoTuneMaxAverage() == other.getAutoTuneMaxAverage() && this.accepts("autoTuneMaxAverage") && this.isAsyncThreadResolution() == other.isAsyncThreadResolution() && this.accepts("asyncThreadResolution") && this.isAsyncNativeSampling() == other.isAsyncNativeSampling() && this.accepts("asyncNativeSampling") && this.getAsyncBufferPercentage() == other.getAsyncBufferPercentage() && this.accepts("asyncBufferPercentage") && this.isSamplingPayloadCallStacks() == other.isSamplingPayloadCallStacks() && this.accepts("samplingPayloadCallStacks") && this.isInstrumentNativeMethods() == other.isInstrumentNativeMethods() && this.accepts("instrumentNativeMethods") && this.isAutoTuneInstrumentation() == other.isAutoTuneInstrumentation() && this.accepts("autoTuneInstrumentation") && this.isAnnotateCustomPayloads() == other.isAnnotateCustomPayloads() && this.accepts("annotateCustomPayloads") && this.getFilters().getFilters().equals(other.getFilters().getFilters()) && this.accepts("filtersConfig") && this.getExceptionalMethods().getMethods().equals(other.getExceptionalMethods().getMethods()) && this.accepts("exceptionalMethodsConfig") && this.getIgnoredMethods().getMethods().equals(other.getIgnoredMethods().getMethods()) && this.accepts("ignoredMethodsConfig"))) {
            result.add(ChangeKind.CORE);
        }

        // The allocation frequency is not part of the CORE check, so a change from 10 to 20 alone
        // yields only ALLOC_FREQUENCY.
        if (this.getAllocationFrequency() != other.getAllocationFrequency()) {
            result.add(ChangeKind.ALLOC_FREQUENCY);
        }

        // A difference in the split methods counts as a CORE change.
        result.addAll(compareScriptLists(ChangeKind.CORE, this.getSplitMethods(), other.getSplitMethods()));
        result.addAll(compareScriptLists(ChangeKind.COMPLEXITY_METHODS, this.getComplexitySettings(), other.getComplexitySettings()));
        result.addAll(compareTelemetries(this.getCustomTelemetries(), other.getCustomTelemetries()));
        // Builtin scripts missing on either side are compared against a fresh default script
        Set<String> builtins = Stream.concat(this.getProbes().keySet().stream(), other.getProbes().keySet().stream()).filter((s) -> {
            return s.startsWith("builtin.");
        }).collect(Collectors.toSet());
        // The keys are the union of both sides, so a built-in probe present on only one side is
        // still compared; keys without the "builtin." prefix are not compared here.
        Iterator keyIterator = builtins.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            result.addAll(diffProbes(this.orNewScript(key, (ProbeConfig)this.getProbes().get(key)), this.orNewScript(key, (ProbeConfig)other.getProbes().get(key))));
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
            return new ProbeConfig(key, true);
        }
    }

    /**
     * Any inequality of the two method collections yields the given category; otherwise the result
     * is empty.
     */
    private static EnumSet<ChangeKind> compareScriptLists(ChangeKind category, MethodCollection<?> l1, MethodCollection<?> l2) {
        if (!l1.getMethods().equals(l2.getMethods())) {
            return EnumSet.of(category);
        }
        return EnumSet.noneOf(ChangeKind.class);
    }

    /**
     * A count mismatch or an entry that differs at the same position is a CUSTOM_TELEMETRIES change.
     */
    private static EnumSet<ChangeKind> compareTelemetries(List<TelemetryConfig> l1, List<TelemetryConfig> l2) {
        if (!l1.equals(l2)) {
            return EnumSet.of(ChangeKind.CUSTOM_TELEMETRIES);
        }
        return EnumSet.noneOf(ChangeKind.class);
    }

    /**
     * Event-recording flags map to PROBE_EVENT_RECORDING, everything else that differs to CORE.
     */
    private static EnumSet<ChangeKind> diffProbes(ProbeConfig first, ProbeConfig second) {
        EnumSet<ChangeKind> changes = EnumSet.noneOf(ChangeKind.class);
        if (first.isRecordEvents() != second.isRecordEvents() || !Arrays.equals(first.getRecordSpecial(), second.getRecordSpecial())) {
            changes.add(ChangeKind.PROBE_EVENT_RECORDING);
        }
        // Once an event-recording difference has been found, only the four listed properties can
        // add CORE. For example, a change to recordEvents alone gives PROBE_EVENT_RECORDING only,
        // while a difference in some other property alone gives CORE through the equals check.
        if (first.isEnabled() != second.isEnabled() || first.isAnnotatePayloads() != second.isAnnotatePayloads()
                || !first.getName().equals(second.getName()) || (changes.isEmpty() && !first.equals(second))) {
            changes.add(ChangeKind.CORE);
        }
        return changes;
    }
}
