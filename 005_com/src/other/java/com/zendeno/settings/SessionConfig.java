/*
 * Holds one profiling session's settings and moves them between memory, XML elements and other
 * sessions. The constructor sets built-in defaults and fetches the session registry. readSettings
 * fills the fields from an element, accepting some older attribute names before the current ones.
 * writeSettings writes attributes and child elements back and remembers the element in
 * savedElement. copyTo copies chosen setting categories into another session: plain values through
 * setters, nested settings objects through an XML string round trip. Probe settings live in one
 * insertion-ordered map keyed by probe name, and the tracking getters and setters reach into the
 * built-in tracking probe's entry in that map.
 */
package com.zendeno.settings;

import com.welneria.framework.filedialog.Keyed;
import com.welneria.framework.filedialog.Named;
import com.welneria.framework.listener.XmlSettings;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.tracking.TrackingInterceptor;
import com.zendeno.agent.util.ConfigUtil;
import com.zendeno.core.base.AllocationSettings;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.calltree.request.TimeType;
import com.zendeno.core.calltree.request.TrackingType;
import com.zendeno.core.calltree.request.VmExitHandling;
import com.zendeno.core.alloctree.AllocTreeRecordingType;
import com.zendeno.filter.DefaultExcludesMode;
import com.zendeno.filter.FilterGroup;
import com.zendeno.filter.FilterList;
import com.zendeno.filter.FilterRuleType;
import com.zendeno.settings3.GeneralSettings;
import com.zendeno.b.a.signature.MethodSignature;
import com.zendeno.b.probe.ProbeConfig;
import com.zendeno.settings.probe.ScriptProbeSettings;
import com.zendeno.telemetry.TelemetryGroup;
import com.zendeno.trigger.TriggerLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.jdom2.Element;

public class SessionConfig extends AbstractPathSettings implements Keyed, Named
{
    /**
     * Root element name used by resetSavedElement and getSavedElement when they build a fresh
     * element to write into.
     */
    private static final String SAVED_SESSION_TAG = "savedSessionConf";

    private static final String NAME_TAG = "name";
    private static final String USER_INIT_REQUIRED_TAG = "userInitRequired";
    private static final String RECORD_ARRAY_ALLOC_TAG = "recordArrayAlloc";
    private static final String INSTRUMENT_NATIVE_METHODS_TAG = "instrumentNativeMethods";
    private static final String ALLOCATION_FREQUENCY_TAG = "allocationFrequency";
    private static final String METHOD_CALL_RECORDING_TYPE_TAG = "methodCallRecordingType";
    private static final String SAMPLING_NO_FILTERS_TAG = "samplingNoFilters";
    private static final String LINE_NUMBERS_TAG = "lineNumbers";
    private static final String SAMPLING_FREQUENCY_TAG = "samplingFrequency";
    private static final String TIME_TYPE_TAG = "timeType";
    private static final String DISABLE_CPU_PROFILING_TAG = "disableCPUProfiling";
    private static final String ALLOC_TREE_RECORDING_TYPE_TAG = "allocTreeRecordingType";
    private static final String DISABLE_MONITOR_CONTENTIONS_TAG = "disableMonitorContentions";

    private static final String AUTO_UPDATE_PERIOD_LONG_TAG = "autoUpdatePeriodLong";
    private static final String AUTO_UPDATE_PERIOD_SHORT_TAG = "autoUpdatePeriodShort";
    private static final String ID_ATTRIBUTE = "id";
    private static final String COMPONENT_DETECTION_TAG = "componentDetection";
    private static final String CHRONO_HEAP_TAG = "chronoHeap";
    private static final String ALL_URLS_TAG = "allUrls";
    private static final String SHOW_SYSTEM_THREADS_TAG = "showSystemThreads";
    private static final String LIBRARY_DEBUG_PARAMETERS_TAG = "libraryDebugParameters";
    private static final String UTIL_CONCURRENT_HANDLING_TAG = "utilConcurrentHandling";
    private static final String EXCEPTIONAL_CAP_TAG = "exceptionalCap";
    private static final String EXCEPTIONAL_TIME_TYPE_TAG = "exceptionalTimeType";
    private static final String AUTO_TUNE_INSTRUMENTATION_TAG = "autoTuneInstrumentation";
    private static final String AUTO_TUNE_MIN_PER_MILLE_TAG = "autoTuneMinPerMille";
    private static final String AUTO_TUNE_MAX_AVERAGE_TAG = "autoTuneMaxAverage";
    private static final String SAMPLING_PAYLOAD_CALL_STACKS_TAG = "samplingPayloadCallStacks";
    private static final String EXACT_SAMPLING_MONITOR_CALL_STACKS_TAG = "exactSamplingMonitorCallStacks";

    private static final String SPLITTING_CAP_TAG = "splittingCap";
    private static final String VM_EXIT_HANDLING_TAG = "vmExitHandling";
    private static final String VM_EXIT_HANDLING_TEST_RUNNER_TAG = "vmExitHandlingTestRunner";
    private static final String INTERNAL_EXCLUDES_TAG = "internalExcludes";
    /**
     * These four tags are public; each is read in readSettings and written in
     * writeAdvancedSettings under the same name.
     */
    public static final String SAMPLE_UNMOUNTED_VIRTUAL_THREADS_TAG = "sampleUnmountedVirtualThreads";
    public static final String ASYNC_THREAD_RESOLUTION_TAG = "asyncThreadResolution";
    public static final String ASYNC_NATIVE_SAMPLING_TAG = "asyncNativeSampling";
    public static final String ASYNC_BUFFER_PERCENTAGE_TAG = "asyncBufferPercentage";

    private static final String EXCEPTIONAL_METHODS_TAG = "exceptionalMethods";
    private static final String FILTERS_TAG = "filters";
    private static final String IGNORED_METHODS_TAG = "ignoredMethods";
    /**
     * Attribute names read by readAllocationFlags into allocationFlags; writeSettings writes
     * neither of them.
     */
    public static final String DISABLE_ALLOCATIONS_MONITOR_TAG = "disableAllocationsMonitor";
    public static final String ENABLE_ALLOC_CLASS_RESOLUTION_TAG = "enableAllocClassResolution";

    /**
     * Shared by the constructor and writeAdvancedSettings, where they are passed as the comparison
     * value. The literal defaults used elsewhere, such as 5, 10, 50, 8192 and 16384, are repeated
     * in both places and have to be changed together.
     */
    private static final boolean DEFAULT_FLAG = false;
    private static final int DEFAULT_PERIOD_LONG = 5;
    private static final int DEFAULT_PERIOD_SHORT = 2;
    private static final String DEFAULT_DEBUG_PARAMETERS = "";

    /**
     * Settings store fetched through agentContext in the constructor; stays null if that lookup
     * threw.
     */
    protected GeneralSettings agentConfig;

    /**
     * Session registry from ConfigManager.getInstance(). It is null when the constructor's lookup
     * threw a NullPointerException, which is why readSettings checks it before asking for an id.
     * reloadSessionId uses it without a check, so it must be set before that call.
     */
    protected ConfigManager agentContext;

    /**
     * The element last passed to writeSettings or readSettings, or one built by resetSavedElement
     * or getSavedElement. getSavedElement hands it back without rewriting it, so it shows the
     * state from when it was filled, not later edits.
     */
    private Element savedElement;

    /**
     * Value returned by getKey; empty until readSettings, setSessionId or reloadSessionId assigns
     * one.
     */
    private String sessionId;

    private String sessionName;

    private boolean userInitRequired;

    /**
     * Filled only by readAllocationFlags from two attributes; callers of getAllocationFlags get
     * this live map.
     */
    private Map<String, Boolean> allocationFlags;

    private int autoUpdatePeriodLong;

    private int autoUpdatePeriodShort;

    private String libraryDebugParameters;

    private TimeType timeType;

    private boolean disableCPUProfiling;

    private boolean disableMonitorContentions;

    private boolean enableTriggersOnStartup;

    private boolean samplingNoFilters;

    private boolean lineNumbers;
    
    private boolean samplingPayloadCallStacks;

    private boolean exactSamplingMonitorCallStacks;

    private boolean annotateCustomPayloads;

    private boolean componentDetection;

    private boolean chronoHeap;

    private boolean allUrls;

    /**
     * Three caps in one declaration; the constructor sets them to 50, 8192 and 8192, the same
     * values writeAdvancedSettings compares against.
     */
    private int payloadCap, perThreadEventCap, descriptorCap;

    private AllocTreeRecordingType allocTreeRecordingType;

    private int hotspotPayloadCap;

    private boolean retainStackForHotspotConsolidation;

    private boolean showSystemThreads;

    private boolean utilConcurrentHandling;

    private int splittingCap;

    private boolean recordArrayAlloc;

    private boolean instrumentNativeMethods;

    private int allocationFrequency;

    private boolean sampleUnmountedVirtualThreads;

    private boolean asyncThreadResolution;

    private boolean asyncNativeSampling;

    private int asyncBufferPercentage;

    private VmExitHandling vmExitHandling;

    private VmExitHandling vmExitHandlingTestRunner;

    protected boolean internalExcludes;

    private MethodCallRecordingType methodCallRecordingType;

    private int samplingFrequency;

    private FilterList filtersConfig;

    private MethodSignature exceptionalMethods;

    private int exceptionalCap;

    private int exceptionalTimeType;

    private boolean autoTuneInstrumentation;
    private int autoTuneMinPerMille;
    private int autoTuneMaxAverage;

    private MethodSignature ignoredMethods;

    private SplitScriptSettings splitMethods;

    private TriggerLog triggers;

    /**
     * Insertion-ordered map from probe name to its config, so writeProbes emits probes in the
     * order they were registered or read. isProbeEnabled, the tracking methods and getCustomProbes
     * all look up this one map.
     */
    private Map<String, ProbeConfig> probeConfigs = new LinkedHashMap<>();

    private ScriptProbeSettings scriptProbes;

    private SystemOrderSettings customTelemetries;

    /**
     * When true, writeSettings leaves out the id and name attributes and readSettings does not
     * allocate a new id for an empty one.
     */
    private boolean suppressDefaults;
    
    /**
     * Sets every plain setting to the value writeAdvancedSettings treats as its default, then
     * fetches the registry and creates empty nested settings objects. The id stays empty until
     * reloadSessionId, setSessionId or readSettings assigns one.
     */
    public SessionConfig() {
        customTelemetries = new SystemOrderSettings();
        sessionId = "";
        sessionName = "";
        timeType = DefaultSettings2.defaultTimeMode;
        disableCPUProfiling = DEFAULT_FLAG;
        samplingNoFilters = DEFAULT_FLAG;
        lineNumbers = DEFAULT_FLAG;
        recordArrayAlloc = true;
        allocationFrequency = 10;
        instrumentNativeMethods = true;
        disableMonitorContentions = DEFAULT_FLAG;
        enableTriggersOnStartup = true;
        annotateCustomPayloads = DEFAULT_FLAG;
        autoUpdatePeriodLong = DEFAULT_PERIOD_LONG;
        autoUpdatePeriodShort = DEFAULT_PERIOD_SHORT;
        methodCallRecordingType = DefaultSettings2.defaultRecordingMode;
        componentDetection = true;
        chronoHeap = DEFAULT_FLAG;
        allUrls = DEFAULT_FLAG;
        payloadCap = 50;
        perThreadEventCap = 8192;
        descriptorCap = 8192;
        allocTreeRecordingType = DefaultSettings2.defaultSnapshotScope;
        hotspotPayloadCap = 16384;
        retainStackForHotspotConsolidation = false;
        splittingCap = 128;
        exceptionalCap = 5;
        exceptionalTimeType = 4;
        autoTuneInstrumentation = true;
        autoTuneMinPerMille = 10;
        autoTuneMaxAverage = 100;
        samplingPayloadCallStacks = true;
        libraryDebugParameters = DEFAULT_DEBUG_PARAMETERS;
        showSystemThreads = DEFAULT_FLAG;
        utilConcurrentHandling = true;
        samplingFrequency = 5;
        vmExitHandling = DefaultSettings2.defaultSnapshotAction;
        vmExitHandlingTestRunner = DefaultSettings2.defaultExitAction;
        internalExcludes = true;
        asyncThreadResolution = true;
        asyncNativeSampling = false;
        asyncBufferPercentage = 100;

        // If getInstance or getSettingsStore throws NullPointerException, construction carries on
        // with whatever was assigned so far; agentContext can be set while agentConfig stays null
        // when only the second call throws.
        try {
            agentContext = ConfigManager.getInstance();
            agentConfig = agentContext.getSettingsStore();
        } catch (NullPointerException ex) {
            // ignored
        }

        allocationFlags = new HashMap<>();
        filtersConfig = new FilterList();
        exceptionalMethods = new MethodSignature();
        ignoredMethods = new MethodSignature();
        splitMethods = new SplitScriptSettings();
        triggers = new TriggerLog();
        scriptProbes = new ScriptProbeSettings();
    }

    /**
     * Draws a fresh id from the registry, enables the built-in probes, then overwrites settings
     * from the default session. When the copied categories include probe settings, setProbeConfigs
     * clears the map and takes copies of the default session's probes, so what
     * registerDefaultProbes added stays only where the default session holds the same names.
     */
    public void reloadSessionId(boolean newConfig) {
        sessionId = agentContext.allocateId(newConfig);
        registerDefaultProbes();
        copyFromDefaultSession();
    }

    public void setSuppressDefaults(boolean suppressDefaults) {
        this.suppressDefaults = suppressDefaults;
    }

    /**
     * Rebuilds the cached element from the current fields, so later getSavedElement calls return
     * this fresh snapshot.
     */
    public void resetSavedElement() {
        savedElement = null;
        savedElement = new Element(SAVED_SESSION_TAG);
        writeSettings(savedElement);
    }

    /**
     * Writes only on first use. Once set, later field changes are not reflected until
     * resetSavedElement, writeSettings or readSettings replaces the element.
     */
    public Element getSavedElement() {
        if (savedElement == null) {
            savedElement = new Element(SAVED_SESSION_TAG);
            writeSettings(savedElement);
        }
        return savedElement;
    }

    /**
     * Live map, not a copy: changes made by callers show in this session, and the next
     * readSettings clears it.
     */
    public Map<String, Boolean> getAllocationFlags() {
        return allocationFlags;
    }

    /**
     * Empties the ignored-method list in place; no other setting changes.
     */
    public void clearIgnoredMethods() {
        ignoredMethods.getMethods().clear();
    }

    /**
     * Leaves exactly one filter group, a fresh default-excludes group from createDefaultExcludes,
     * dropping every other group.
     */
    public void resetFilters() {
        filtersConfig.getFilters().clear();
        FilterGroup group = createDefaultExcludes();
        filtersConfig.getFilters().add(group);
    }

    /**
     * Fetches the default session through ConfigManager rather than agentContext. copyTo never
     * copies userInitRequired, so it is carried over separately after the copy.
     */
    private void copyFromDefaultSession() {
        SessionConfig2 ts = ConfigManager.getInstance().getDefaultSession();

        // reload all settings from the default session
        ts.copyTo(this, SettingsCategory.allCategories);
        setUserInitRequired(ts.isUserInitRequired());
    }

    @Override
    public String getKey() {
        return sessionId;
    }

    public boolean isUserInitRequired() {
        return userInitRequired;
    }

    public void setUserInitRequired(boolean userInitRequired) {
        this.userInitRequired = userInitRequired;
    }

    public void setSessionId(String id) {
        sessionId = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getName() {
        return sessionName;
    }

    @Override
    public void setName(String sessionName) {
        this.sessionName = sessionName;
    }

    public int getAutoUpdatePeriodLong() {
        return autoUpdatePeriodLong;
    }

    public void setAutoUpdatePeriodLong(int autoUpdatePeriodLong) {
        this.autoUpdatePeriodLong = autoUpdatePeriodLong;
    }

    public int getAutoUpdatePeriodShort() {
        return autoUpdatePeriodShort;
    }

    public void setAutoUpdatePeriodShort(int autoUpdatePeriodShort) {
        this.autoUpdatePeriodShort = autoUpdatePeriodShort;
    }

    public String getLibraryDebugParameters() {
        return libraryDebugParameters;
    }

    public void setLibraryDebugParameters(String libraryDebugParameters) {
        this.libraryDebugParameters = libraryDebugParameters;
    }

    public int getSplittingCap() {
        return splittingCap;
    }
    
    public void setSplittingCap(int splittingCap) {
        this.splittingCap = splittingCap;
    }
    
    public int getExceptionalCap() {
        return exceptionalCap;
    }
    
    public void setExceptionalCap(int exceptionalCap) {
        this.exceptionalCap = exceptionalCap;
    }
    
    public int getExceptionalTimeType() {
        return exceptionalTimeType;
    }
    
    public void setExceptionalTimeType(int exceptionalTimeType) {
        this.exceptionalTimeType = exceptionalTimeType;
    }
    
    public boolean isSamplingPayloadCallStacks() {
        return samplingPayloadCallStacks;
    }
    
    public void setSamplingPayloadCallStacks(boolean samplingPayloadCallStacks) {
        this.samplingPayloadCallStacks = samplingPayloadCallStacks;
    }

    public boolean isExactSamplingMonitorCallStacks() {
        return exactSamplingMonitorCallStacks;
    }

    public void setExactSamplingMonitorCallStacks(boolean exactSamplingMonitorCallStacks) {
        this.exactSamplingMonitorCallStacks = exactSamplingMonitorCallStacks;
    }

    public int getAutoTuneMinPerMille() {
        return autoTuneMinPerMille;
    }
    
    public void setAutoTuneMinPerMille(int autoTuneMinPerMille) {
        this.autoTuneMinPerMille = autoTuneMinPerMille;
    }

    public int getAutoTuneMaxAverage() {
        return autoTuneMaxAverage;
    }

    public void setAutoTuneMaxAverage(int autoTuneMaxAverage) {
        this.autoTuneMaxAverage = autoTuneMaxAverage;
    }

    public boolean isAutoTuneInstrumentation() {
        return autoTuneInstrumentation;
    }
    
    public void setAutoTuneInstrumentation(boolean autoTuneInstrumentation) {
        this.autoTuneInstrumentation = autoTuneInstrumentation;
    }
    
    public void setRecordArrayAlloc(boolean recordArrayAlloc) {
        this.recordArrayAlloc = recordArrayAlloc;
    }

    public boolean isRecordArrayAlloc() {
        return recordArrayAlloc;
    }

    /**
     * Builds a new AllocationSettings on each call from the frequency alone; changing the returned
     * object does not change this session, setAllocationSettings does.
     */
    public AllocationSettings getAllocationSettings() {
        return new AllocationSettings(allocationFrequency);
    }

    /**
     * Only the frequency is taken from the argument.
     */
    public void setAllocationSettings(AllocationSettings settings) {
        allocationFrequency = settings.getFrequency();
    }

    public int getAllocationFrequency() {
        return allocationFrequency;
    }

    public void setAllocationFrequency(int allocationFrequency) {
        this.allocationFrequency = allocationFrequency;
    }

    public boolean isSampleUnmountedVirtualThreads() {
        return sampleUnmountedVirtualThreads;
    }

    public void setSampleUnmountedVirtualThreads(boolean sampleUnmountedVirtualThreads) {
        this.sampleUnmountedVirtualThreads = sampleUnmountedVirtualThreads;
    }

    public boolean isAsyncThreadResolution() {
        return asyncThreadResolution;
    }

    public void setAsyncThreadResolution(boolean asyncThreadResolution) {
        this.asyncThreadResolution = asyncThreadResolution;
    }

    public boolean isAsyncNativeSampling() {
        return asyncNativeSampling;
    }

    public void setAsyncNativeSampling(boolean asyncNativeSampling) {
        this.asyncNativeSampling = asyncNativeSampling;
    }

    public int getAsyncBufferPercentage() {
        return asyncBufferPercentage;
    }

    public void setAsyncBufferPercentage(int asyncBufferPercentage) {
        this.asyncBufferPercentage = asyncBufferPercentage;
    }

    public boolean isInstrumentNativeMethods() {
        return instrumentNativeMethods;
    }

    public void setInstrumentNativeMethods(boolean instrumentNativeMethods) {
        this.instrumentNativeMethods = instrumentNativeMethods;
    }

    public boolean isUtilConcurrentHandling() {
        return utilConcurrentHandling;
    }

    public void setUtilConcurrentHandling(boolean utilConcurrentHandling) {
        this.utilConcurrentHandling = utilConcurrentHandling;
    }

    /**
     * testRunner picks which of two separate exit-handling values is returned; the pair is stored,
     * read, written and copied independently.
     */
    public VmExitHandling getVmExitHandling(boolean testRunner) {
        return (testRunner) ? vmExitHandlingTestRunner : vmExitHandling;
    }

    /**
     * Only the value selected by testRunner changes; the other one is left as it was.
     */
    public void setVmExitHandling(VmExitHandling vmExitHandling, boolean testRunner) {
        if (testRunner) {
            vmExitHandlingTestRunner = vmExitHandling;
        } else {
            this.vmExitHandling = vmExitHandling;
        }
    }

    public boolean isShowSystemThreads() {
        return showSystemThreads;
    }

    public void setShowSystemThreads(boolean showSystemThreads) {
        this.showSystemThreads = showSystemThreads;
    }

    public int getPayloadCap() {
        return payloadCap;
    }

    public void setPayloadCap(int payloadCap) {
        this.payloadCap = payloadCap;
    }

    public int getPerThreadEventCap() {
        return perThreadEventCap;
    }

    public void setPerThreadEventCap(int perThreadEventCap) {
        this.perThreadEventCap = perThreadEventCap;
    }

    public int getDescriptorCap() {
        return descriptorCap;
    }

    public void setDescriptorCap(int descriptorCap) {
        this.descriptorCap = descriptorCap;
    }

    public int getHotspotPayloadCap() {
        return hotspotPayloadCap;
    }
    
    public void setHotspotPayloadCap(int hotspotPayloadCap) {
        this.hotspotPayloadCap = hotspotPayloadCap;
    }
    
    public boolean isRetainStackForHotspotConsolidation() {
        return retainStackForHotspotConsolidation;
    }
    
    public void setRetainStackForHotspotConsolidation(boolean retainStackForHotspotConsolidation) {
        this.retainStackForHotspotConsolidation = retainStackForHotspotConsolidation;
    }
    
    public boolean isAllUrls() {
        return allUrls;
    }

    public void setAllUrls(boolean allUrls) {
        this.allUrls = allUrls;
    }

    public boolean isChronoHeap() {
        return chronoHeap;
    }

    public void setChronoHeap(boolean chronoHeap) {
        this.chronoHeap = chronoHeap;
    }

    public void setDisableCPUProfiling(boolean disableCPUProfiling) {
        this.disableCPUProfiling = disableCPUProfiling;
    }

    public boolean isDisableCPUProfiling() {
        return disableCPUProfiling;
    }

    public boolean isEnableTriggersOnStartup() {
        return enableTriggersOnStartup;
    }

    public void setEnableTriggersOnStartup(boolean enableTriggersOnStartup) {
        this.enableTriggersOnStartup = enableTriggersOnStartup;
    }

    public boolean isDisableMonitorContentions() {
        return disableMonitorContentions;
    }

    public boolean isLineNumbers() {
        return lineNumbers;
    }

    public void setLineNumbers(boolean lineNumbers) {
        this.lineNumbers = lineNumbers;
    }
    
    public void setDisableMonitorContentions(boolean disableMonitorContentions) {
        this.disableMonitorContentions = disableMonitorContentions;
    }

    public TimeType getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }

    public MethodCallRecordingType getMethodCallRecordingType() {
        return methodCallRecordingType;
    }

    public void setMethodCallRecordingType(MethodCallRecordingType methodCallRecordingType) {
        this.methodCallRecordingType = methodCallRecordingType;
    }

    public boolean isSamplingNoFilters() {
        return samplingNoFilters;
    }

    public void setSamplingNoFilters(boolean samplingNoFilters) {
        this.samplingNoFilters = samplingNoFilters;
    }

    /**
     * No getter for this flag here; the field is protected and read directly by
     * writeAdvancedSettings, copyTo and dumpDifferences.
     */
    public void setInternalExcludes(boolean internalExcludes) {
        this.internalExcludes = internalExcludes;
    }

    public int getSamplingFrequency() {
        return samplingFrequency;
    }

    public void setSamplingFrequency(int samplingFrequency) {
        this.samplingFrequency = samplingFrequency;
    }

    public boolean isComponentDetection() {
        return componentDetection;
    }

    public void setComponentDetection(boolean componentDetection) {
        this.componentDetection = componentDetection;
    }

    public AllocTreeRecordingType getAllocTreeRecordingType() {
        return allocTreeRecordingType;
    }

    public void setAllocTreeRecordingType(AllocTreeRecordingType allocTreeRecordingType) {
        this.allocTreeRecordingType = allocTreeRecordingType;
    }

    public boolean isAnnotateCustomPayloads() {
        return annotateCustomPayloads;
    }

    public void setAnnotateCustomPayloads(boolean annotateCustomPayloads) {
        this.annotateCustomPayloads = annotateCustomPayloads;
    }

    public FilterList getFiltersConfig() {
        return filtersConfig;
    }

    public MethodSignature getExceptionalMethods() {
        return exceptionalMethods;
    }

    public MethodSignature getIgnoredMethods() {
        return ignoredMethods;
    }

    public SplitScriptSettings getSplitMethods() {
        return splitMethods;
    }

    public TriggerLog getTriggers() {
        return triggers;
    }

    /**
     * Non-negative event ids always count as enabled and are never looked up. Only negative ids go
     * through probeConfigs, keyed by ConfigUtil.probeIdToName. For those, an unknown id reads as
     * disabled.
     */
    public boolean isProbeEnabled(int eventId) {
        if (eventId >= 0) {
            return true;
        }
        ProbeConfig pc = probeConfigs.get(ConfigUtil.probeIdToName(eventId));

        // Example: probeIdToName(-40) gives the key registerDefaultProbes enabled, so after
        // readSettings this returns true unless a stored probe with that name replaced it with a
        // disabled config.
        return pc != null && pc.isEnabled();
    }

    /**
     * Unlike isProbeEnabled, this takes any id, including non-negative ones. A missing entry is
     * created through ProbeConfig's name constructor and goes to the end of the insertion order.
     */
    public void setProbeEnabled(int eventId, boolean enabled) {
        ProbeConfig pc = probeConfigs.computeIfAbsent(ConfigUtil.probeIdToName(eventId), ProbeConfig::new);
        pc.setEnabled(enabled);
    }

    /**
     * Keyed by the config's own name, so it replaces any entry with that name, including one
     * registerDefaultProbes created.
     */
    public void putProbeConfig(ProbeConfig config) {
        probeConfigs.put(config.getProbeName(), config);
    }

    public ProbeConfig getProbeConfig(String probeName) {
        return probeConfigs.get(probeName);
    }

    /**
     * Retries the whole copy each time a ConcurrentModificationException is thrown, so a map
     * changed during copying leads to another attempt rather than an exception; the loop has no
     * retry limit.
     */
    private static <T> List<T> copyOf(Collection<T> collection) {
        while(true) {
            try {
                return new ArrayList<>(collection);
            } catch(ConcurrentModificationException ex) {
                // try again
            }
        }
    }

    /**
     * Snapshot of probes whose names do not start with "builtin.", in insertion order. The list is
     * new but the ProbeConfig objects are the ones in the map.
     */
    protected final List<ProbeConfig> getCustomProbes() {
        return copyOf(probeConfigs.values()).stream()
                .filter(pc -> !pc.getProbeName().startsWith("builtin."))
                .collect(Collectors.toList());
    }

    /**
     * Live map; putting into it bypasses the name keying that putProbeConfig and setProbeConfigs
     * apply.
     */
    public Map<String, ProbeConfig> getProbeConfigs() {
        return probeConfigs;
    }

    /**
     * Keys come from each config's getProbeName, not from the argument's keys, and each value is a
     * copyProbeConfig copy, so later edits to the source configs do not reach this session.
     */
    public void setProbeConfigs(Map<String, ProbeConfig> probeConfigs) {
        this.probeConfigs.clear();
        for (ProbeConfig it : probeConfigs.values()) {
            this.probeConfigs.put(it.getProbeName(), it.copyProbeConfig());
        }
    }

    /**
     * Returns the configuration for the specified probe.
     * @param probeName the name of the probe
     * @param autoCreate if {@code true}, create a probe configuration object
     *                   if it does not exist yet
     *
     * @return the requested probe configuration or {@code null} if the probe
     *    is not configured
     */
    public ProbeConfiguration getProbeConfiguration(String probeName, boolean autoCreate) {
        ProbeConfig pc = probeConfigs.get(probeName);
        if (pc == null) {
            if(!autoCreate) {
                return null;
            }

            // The created config is stored under probeName so the next lookup finds it instead of
            // creating another.
            pc = new ProbeConfig(probeName);
            probeConfigs.put(probeName, pc);
        }
        return pc.getConfiguration();
    }

    public ScriptProbeSettings getScriptProbes() {
        return scriptProbes;
    }

    /**
     * Delegates to customTelemetries, which readCustomTelemetries clears and refills.
     */
    public List<TelemetryGroup> getCustomTelemetryList() {
        return customTelemetries.getEntries();
    }

    public void setCustomTelemetryList(List<TelemetryGroup> list) {
        customTelemetries.setEntries(list);
    }

    public SystemOrderSettings getCustomTelemetries() {
        return customTelemetries;
    }

    public EnumSet<TrackingType> getTrackingTypes() {
        // Looks up the built-in tracking probe without creating it; the cast assumes that
        // configuration is a TrackingInterceptor and throws ClassCastException otherwise.
        TrackingInterceptor pc = (TrackingInterceptor) getProbeConfiguration("builtin.TrackingInterceptor", false);
        if (pc != null) {
            List<TrackingType> types = new ArrayList<>();
            // Each stored integer id is mapped back through TrackingType.fromId before the set is
            // built.
            for (Integer id : pc.getTypeIds()) {
                types.add(TrackingType.fromId(id));
            }

            return TrackingType.toEnumSet(types);
        }

        // An unconfigured tracking probe reads as no tracking types.
        return EnumSet.noneOf(TrackingType.class);
    }

    public void setTrackingTypes(Collection<TrackingType> types) {
        // Creates the tracking probe when missing, so the cast below never sees null.
        TrackingInterceptor pc = (TrackingInterceptor)getProbeConfiguration("builtin.TrackingInterceptor", true);

        // The new list replaces the probe's ids in the collection's iteration order; an empty
        // collection stores an empty list.
        List<Integer> typeIds = new ArrayList<>(types.size());
        for (TrackingType t : types) {
            typeIds.add(t.getId());
        }

        pc.setTypeIds(typeIds);
    }


    /**
     * Reads without creating the probe, so a session that never configured tracking reports false
     * and stays unchanged.
     */
    public boolean isTrackingEnabled() {
        TrackingInterceptor pc = (TrackingInterceptor) getProbeConfiguration("builtin.TrackingInterceptor", false);
        if (pc != null) {
            return pc.isTrackingEnabled();
        }
        return false;
    }

    /**
     * Same lookup as isTrackingEnabled, but for the separate tracking flag.
     */
    public boolean isTrackingFlagSet() {
        TrackingInterceptor pc = (TrackingInterceptor) getProbeConfiguration("builtin.TrackingInterceptor", false);
        if (pc != null) {
            return pc.isTrackingFlag();
        }
        return false;
    }

    public void setTrackingEnabled(boolean trackingEnabled) {
        // Unlike the two readers, the setters create the tracking probe when it is missing.
        TrackingInterceptor pc = (TrackingInterceptor)getProbeConfiguration("builtin.TrackingInterceptor", true);
        pc.setTrackingEnabled(trackingEnabled);
    }

    public void setTrackingFlag(boolean trackingFlag) {
        TrackingInterceptor pc = (TrackingInterceptor) getProbeConfiguration("builtin.TrackingInterceptor", true);
        pc.setTrackingFlag(trackingFlag);
    }

    /**
     * Every category name is accepted here.
     */
    protected boolean accepts(String categoryName) {
        return true;
    }

    /**
     * Prints settings side by side to standard error, this session's value labelled int and the
     * argument's ext. Nothing is compared or returned, and ids, names, triggers, telemetries and
     * the method lists other than filters are not printed.
     */
    protected void dumpDifferences(SessionConfig int_) {
        System.err.println("allUrls: int: " + allUrls + " ext: " + int_.allUrls); //NOI18N
        System.err.println("payloadCap: int: " + payloadCap + " ext: " + int_.payloadCap); //NOI18N
        System.err.println("eventCap: int: " + perThreadEventCap + " ext: " + int_.perThreadEventCap); //NOI18N
        System.err.println("descriptorCap: int: " + descriptorCap + " ext: " + int_.descriptorCap); //NOI18N
        System.err.println("hotspotPayloadCap: int: " + hotspotPayloadCap + " ext: " + int_.hotspotPayloadCap); //NOI18N
        System.err.println("retainStackForHotspotConsolidation: int: " + retainStackForHotspotConsolidation + " ext: " + int_.retainStackForHotspotConsolidation);
        System.err.println("chronoHeap: int: " + chronoHeap + " ext: " + int_.chronoHeap); //NOI18N
        System.err.println("timeType: int: " + timeType + " ext: " + int_.timeType); //NOI18N
        System.err.println("componentDetectionEnabled: int: " + componentDetection + " ext: " + int_.componentDetection); //NOI18N
        System.err.println("disableCPUProfiling: int: " + disableCPUProfiling + " ext: " + int_.disableCPUProfiling); //NOI18N
        System.err.println("allocTreeRecordingType: int: " + allocTreeRecordingType + " ext: " + int_.allocTreeRecordingType); //NOI18N
        System.err.println("disableMonitorContentions: int: " + disableMonitorContentions + " ext: " + int_.disableMonitorContentions); //NOI18N
        System.err.println("methodCallRecordingType: int: " + methodCallRecordingType + " ext: " + int_.methodCallRecordingType); //NOI18N
        System.err.println("samplingNoFilters: int: " + samplingNoFilters + " ext: " + int_.samplingNoFilters); //NOI18N
        System.err.println("internalExcludes: int: " + internalExcludes + " ext: " + int_.internalExcludes); //NOI18N
        // The label differs from the field name samplingFrequency.
        System.err.println("callStackSamplingMilliSecs: int: " + samplingFrequency + " ext: " + int_.samplingFrequency); //NOI18N
        System.err.println("showSystemThreads: int: " + showSystemThreads + " ext: " + int_.showSystemThreads); //NOI18N
        System.err.println("utilConcurrentHandling: int: " + utilConcurrentHandling + " ext: " + int_.utilConcurrentHandling);
        System.err.println("instrumentNativeMethods: int: " + instrumentNativeMethods + " ext: " + int_.instrumentNativeMethods);
        System.err.println("allocationFrequency: int: " + allocationFrequency + " ext: " + int_.allocationFrequency);
        System.err.println("filtersConfig: int: " + filtersConfig.getFilters() + " ext: " + int_.getFiltersConfig().getFilters());
        System.err.println("probeConfigs: int: " + probeConfigs + " ext: " + int_.probeConfigs);
        System.err.println("scriptProbesConfig: int: " + scriptProbes + " ext: " + int_.scriptProbes);
        System.err.println("sampleUnmountedVirtualThreads: int: " + sampleUnmountedVirtualThreads + " ext: " + int_.sampleUnmountedVirtualThreads);
        System.err.println("asyncThreadResolution: int: " + asyncThreadResolution + " ext: " + int_.asyncThreadResolution);
        System.err.println("asyncNativeSampling: int: " + asyncNativeSampling + " ext: " + int_.asyncNativeSampling);
        System.err.println("asyncBufferPercentage: int: " + asyncBufferPercentage + " ext: " + int_.asyncBufferPercentage);
    }
    
    /**
     * Write out object settings in XML
     */
    @Override
    public void writeSettings(Element e) {
        // Storing the target makes it what getSavedElement returns next.
        savedElement = e;

        // With suppressDefaults set, the id and name are left out; reading such an element later
        // keeps the receiving session's own id and name.
        if(!suppressDefaults) {
            writeAttribute(e, ID_ATTRIBUTE, sessionId);
            writeAttribute(e, NAME_TAG, sessionName);
        }
        writeAdvancedSettings(e);

        // Children are appended in a fixed order: exceptional methods, split methods, filters,
        // ignored methods, triggers, probes, script probes, custom telemetries. readSettings finds
        // them by name, so the order does not matter when reading.
        exceptionalMethods.writeChild(e, EXCEPTIONAL_METHODS_TAG);
        splitMethods.writeChild(e, "splitMethods");
        filtersConfig.writeChild(e, FILTERS_TAG);
        ignoredMethods.writeChild(e, IGNORED_METHODS_TAG);
        triggers.writeChild(e, "triggers");
        writeProbes(e);
        scriptProbes.writeChild(e, "scriptProbes");
        customTelemetries.writeChild(e, "customTelemetries");
    }

    /**
     * Each call passes the field, its XML name and the value the constructor gives it, so the
     * constructor and this list must agree. Only current names are written; the older names
     * readSettings still accepts (askForTemplate, instrumentationType,
     * samplingAnnotationCallStacks, vmCannotExit) are never produced here.
     */
    protected void writeAdvancedSettings(Element e) {
        writeBooleanIfChanged(e, USER_INIT_REQUIRED_TAG, userInitRequired, false);
        writeEnumIfChanged(e, METHOD_CALL_RECORDING_TYPE_TAG, methodCallRecordingType, DefaultSettings2.defaultRecordingMode);
        writeBooleanIfChanged(e, SAMPLING_NO_FILTERS_TAG, samplingNoFilters, false);
        writeBooleanIfChanged(e, LINE_NUMBERS_TAG, lineNumbers, false);
        writeIntIfChanged(e, SAMPLING_FREQUENCY_TAG, samplingFrequency, 5);
        writeEnumIfChanged(e, TIME_TYPE_TAG, timeType, DefaultSettings2.defaultTimeMode);
        writeBooleanIfChanged(e, DISABLE_CPU_PROFILING_TAG, disableCPUProfiling, false);
        writeBooleanIfChanged(e, RECORD_ARRAY_ALLOC_TAG, recordArrayAlloc, true);
        writeBooleanIfChanged(e, INSTRUMENT_NATIVE_METHODS_TAG, instrumentNativeMethods, true);
        writeIntIfChanged(e, ALLOCATION_FREQUENCY_TAG, allocationFrequency, 10);
        writeBooleanIfChanged(e, "enableTriggersOnStartup", enableTriggersOnStartup, true);
        writeEnumIfChanged(e, "allocTreeRecordingType", allocTreeRecordingType, DefaultSettings2.defaultSnapshotScope);
        writeBooleanIfChanged(e, "disableMonitorContentions", disableMonitorContentions, false);
        writeBooleanIfChanged(e, "componentDetection", componentDetection, true);
        writeBooleanIfChanged(e, "chronoHeap", chronoHeap, false);
        writeIntIfChanged(e, AUTO_UPDATE_PERIOD_LONG_TAG, autoUpdatePeriodLong, DEFAULT_PERIOD_LONG);
        writeIntIfChanged(e, AUTO_UPDATE_PERIOD_SHORT_TAG, autoUpdatePeriodShort, DEFAULT_PERIOD_SHORT);
        writeBooleanIfChanged(e, ALL_URLS_TAG, allUrls, false);
        writeIntIfChanged(e, "payloadCap", payloadCap, 50);
        writeIntIfChanged(e, "perThreadEventCap", perThreadEventCap, 8192);
        writeIntIfChanged(e, "descriptorCap", descriptorCap, 8192);
        writeIntIfChanged(e, "hotspotPayloadCap", hotspotPayloadCap, 16384);
        writeBooleanIfChanged(e, "retainStackForHotspotConsolidation", retainStackForHotspotConsolidation, false);
        writeBooleanIfChanged(e, SHOW_SYSTEM_THREADS_TAG, showSystemThreads, DEFAULT_FLAG);
        writeBooleanIfChanged(e, UTIL_CONCURRENT_HANDLING_TAG, utilConcurrentHandling, true);
        writeAttributeIfChanged(e, LIBRARY_DEBUG_PARAMETERS_TAG, libraryDebugParameters, DEFAULT_DEBUG_PARAMETERS);
        writeIntIfChanged(e, SPLITTING_CAP_TAG, splittingCap, 128);
        writeIntIfChanged(e, "exceptionalCap", exceptionalCap, 5);
        writeIntIfChanged(e, "exceptionalTimeType", exceptionalTimeType, 4);
        writeBooleanIfChanged(e, "autoTuneInstrumentation", autoTuneInstrumentation, true);
        writeIntIfChanged(e, "autoTuneMaxAverage", autoTuneMaxAverage, 100);
        writeIntIfChanged(e, "autoTuneMinPerMille", autoTuneMinPerMille, 10);
        writeBooleanIfChanged(e, SAMPLING_PAYLOAD_CALL_STACKS_TAG, samplingPayloadCallStacks, true);
        writeBooleanIfChanged(e, EXACT_SAMPLING_MONITOR_CALL_STACKS_TAG, exactSamplingMonitorCallStacks, false);
        writeBooleanIfChanged(e, "annotateCustomPayloads", annotateCustomPayloads, DEFAULT_FLAG);
        writeEnumIfChanged(e, VM_EXIT_HANDLING_TAG, vmExitHandling, DefaultSettings2.defaultSnapshotAction);
        writeEnumIfChanged(e, VM_EXIT_HANDLING_TEST_RUNNER_TAG, vmExitHandlingTestRunner, DefaultSettings2.defaultExitAction);
        writeBooleanIfChanged(e, INTERNAL_EXCLUDES_TAG, internalExcludes, true);

        writeBooleanIfChanged(e, SAMPLE_UNMOUNTED_VIRTUAL_THREADS_TAG, sampleUnmountedVirtualThreads, false);
        writeBooleanIfChanged(e, ASYNC_THREAD_RESOLUTION_TAG, asyncThreadResolution, true);
        writeBooleanIfChanged(e, ASYNC_NATIVE_SAMPLING_TAG, asyncNativeSampling, false);
        writeIntIfChanged(e, ASYNC_BUFFER_PERCENTAGE_TAG, asyncBufferPercentage, 100);
    }

    private void writeProbes(Element e) {
        Element probes = new Element("probes");
        // Iterates a snapshot from copyOf, so changes to the map while writing do not disturb the
        // loop.
        for (ProbeConfig pc : copyOf(probeConfigs.values())) {
            // only modified configs are written unless in expanded mode
            if (pc.isModified() || XmlSettings.isExpandedMode()) {
                pc.writeSettings(probes);
            }
        }

        // The probes element is added only when it got a child or expanded mode is on. Without it,
        // readProbes still clears the map and registers the default probes.
        if (!probes.getChildren().isEmpty() || isExpandedMode()) {
            e.addContent(probes);
        }
    }

    @Override
    public void readSettings(Element e) {
        savedElement = e;

        // The current id is passed as the fallback. Example: reading an element with only a name
        // into a fresh session leaves the id empty, so nextSessionId supplies one, provided the
        // registry exists and suppressDefaults is off.
        sessionId = readString(e, ID_ATTRIBUTE, sessionId);
        if ((sessionId.length() == 0) && (agentContext != null) && !suppressDefaults) {
            sessionId = agentContext.nextSessionId();
        }
        sessionName = readString(e, NAME_TAG, sessionName);

        // The older name is read first and its result becomes the fallback for the current name,
        // so when both attributes are present the current one wins.
        userInitRequired = readBoolean(e, "askForTemplate", userInitRequired);
        userInitRequired = readBoolean(e, USER_INIT_REQUIRED_TAG, userInitRequired);

        // Same older-then-current order as userInitRequired above.
        methodCallRecordingType = readEnum(e, "instrumentationType", methodCallRecordingType);
        methodCallRecordingType = readEnum(e, METHOD_CALL_RECORDING_TYPE_TAG, methodCallRecordingType);
        samplingNoFilters = readBoolean(e, SAMPLING_NO_FILTERS_TAG, samplingNoFilters);
        lineNumbers = readBoolean(e, LINE_NUMBERS_TAG, lineNumbers);
        samplingFrequency = readInt(e, SAMPLING_FREQUENCY_TAG, samplingFrequency);
        timeType = readEnum(e, TIME_TYPE_TAG, timeType);
        disableCPUProfiling = readBoolean(e, DISABLE_CPU_PROFILING_TAG, disableCPUProfiling);
        recordArrayAlloc = readBoolean(e, RECORD_ARRAY_ALLOC_TAG, recordArrayAlloc);
        instrumentNativeMethods = readBoolean(e, INSTRUMENT_NATIVE_METHODS_TAG, instrumentNativeMethods);
        allocationFrequency = readInt(e, ALLOCATION_FREQUENCY_TAG, allocationFrequency);
        enableTriggersOnStartup = readBoolean(e, "enableTriggersOnStartup", enableTriggersOnStartup);
        allocTreeRecordingType = readEnum(e, "allocTreeRecordingType", allocTreeRecordingType);
        disableMonitorContentions = readBoolean(e, "disableMonitorContentions", disableMonitorContentions);
        componentDetection = readBoolean(e, COMPONENT_DETECTION_TAG, componentDetection);
        chronoHeap = readBoolean(e, CHRONO_HEAP_TAG, chronoHeap);
        allUrls = readBoolean(e, ALL_URLS_TAG, allUrls);
        payloadCap = readInt(e, "payloadCap", payloadCap);
        perThreadEventCap = readInt(e, "perThreadEventCap", perThreadEventCap);
        descriptorCap = readInt(e, "descriptorCap", descriptorCap);
        hotspotPayloadCap = readInt(e, "hotspotPayloadCap", hotspotPayloadCap);
        retainStackForHotspotConsolidation = readBoolean(e, "retainStackForHotspotConsolidation", retainStackForHotspotConsolidation);
        showSystemThreads = readBoolean(e, SHOW_SYSTEM_THREADS_TAG, showSystemThreads);
        utilConcurrentHandling = readBoolean(e, UTIL_CONCURRENT_HANDLING_TAG, utilConcurrentHandling);
        splittingCap = readInt(e, SPLITTING_CAP_TAG, splittingCap);
        exceptionalCap = readInt(e, "exceptionalCap", exceptionalCap);
        exceptionalTimeType = readInt(e, EXCEPTIONAL_TIME_TYPE_TAG, exceptionalTimeType);
        autoTuneInstrumentation = readBoolean(e, AUTO_TUNE_INSTRUMENTATION_TAG, autoTuneInstrumentation);
        autoTuneMaxAverage = readInt(e, AUTO_TUNE_MAX_AVERAGE_TAG, autoTuneMaxAverage);
        autoTuneMinPerMille = readInt(e, AUTO_TUNE_MIN_PER_MILLE_TAG, autoTuneMinPerMille);
        // Same older-then-current order, with samplingAnnotationCallStacks as the older name.
        samplingPayloadCallStacks = readBoolean(e, "samplingAnnotationCallStacks", samplingPayloadCallStacks);
        samplingPayloadCallStacks = readBoolean(e, SAMPLING_PAYLOAD_CALL_STACKS_TAG, samplingPayloadCallStacks);
        exactSamplingMonitorCallStacks = readBoolean(e, EXACT_SAMPLING_MONITOR_CALL_STACKS_TAG, exactSamplingMonitorCallStacks);
        libraryDebugParameters = readString(e, LIBRARY_DEBUG_PARAMETERS_TAG, libraryDebugParameters);
        autoUpdatePeriodLong = readInt(e, AUTO_UPDATE_PERIOD_LONG_TAG, autoUpdatePeriodLong);
        autoUpdatePeriodShort = readInt(e, AUTO_UPDATE_PERIOD_SHORT_TAG, autoUpdatePeriodShort);
        annotateCustomPayloads = readBoolean(e, "annotateCustomPayloads", annotateCustomPayloads);
        // The fallback comes from readVmExitHandling, which maps the older vmCannotExit attribute;
        // a vmExitHandling attribute overrides it when present.
        vmExitHandling = readEnum(e, VM_EXIT_HANDLING_TAG, readVmExitHandling(e));
        vmExitHandlingTestRunner = readEnum(e, VM_EXIT_HANDLING_TEST_RUNNER_TAG, vmExitHandlingTestRunner);
        internalExcludes = readBoolean(e, INTERNAL_EXCLUDES_TAG, internalExcludes);

        sampleUnmountedVirtualThreads = readBoolean(e, SAMPLE_UNMOUNTED_VIRTUAL_THREADS_TAG, sampleUnmountedVirtualThreads);
        asyncThreadResolution = readBoolean(e, ASYNC_THREAD_RESOLUTION_TAG, asyncThreadResolution);
        asyncNativeSampling = readBoolean(e, ASYNC_NATIVE_SAMPLING_TAG, asyncNativeSampling);
        asyncBufferPercentage = readInt(e, ASYNC_BUFFER_PERCENTAGE_TAG, asyncBufferPercentage);

        // Nested parts are read after the attributes. Allocation flags, probes and custom
        // telemetries are reset first, while method settings, triggers and script probes are only
        // overwritten when their child element exists.
        readAllocationFlags(e);
        readMethodSettings(e);
        readTriggers(e);
        readProbes(e);
        readScriptProbes(e);
        readCustomTelemetries(e);
    }

    /**
     * Clears first, then adds only what the two attributes state. The comparisons are
     * case-sensitive: disableAllocationsMonitor="TRUE" adds nothing, and
     * enableAllocClassResolution="TRUE" stores FALSE.
     */
    private void readAllocationFlags(Element e) {
        allocationFlags.clear();
        String avalue = e.getAttributeValue(DISABLE_ALLOCATIONS_MONITOR_TAG);
        if (avalue != null) {
            if (avalue.equals("true")) { //NOI18N
                allocationFlags.put(DISABLE_ALLOCATIONS_MONITOR_TAG, Boolean.TRUE);
            }
        }
        avalue = e.getAttributeValue(ENABLE_ALLOC_CLASS_RESOLUTION_TAG);
        if (avalue != null) {
            allocationFlags.put(ENABLE_ALLOC_CLASS_RESOLUTION_TAG, avalue.equals("true") ? Boolean.TRUE : Boolean.FALSE); //NOI18N
        }
    }

    /**
     * A missing child leaves the matching object as it was, so reading an element without filters
     * keeps the previous filters.
     */
    private void readMethodSettings(Element parent) {
        Element el = parent.getChild(FILTERS_TAG);
        if (el != null) {
            filtersConfig.readSettings(el);
        }
        el = parent.getChild(EXCEPTIONAL_METHODS_TAG);
        if (el != null) {
            exceptionalMethods.readSettings(el);
        }
        el = parent.getChild(IGNORED_METHODS_TAG);
        if (el != null) {
            ignoredMethods.readSettings(el);
        }
        el = parent.getChild("splitMethods");
        if (el != null) {
            splitMethods.readSettings(el);
        }
    }

    private void readTriggers(Element parent) {
        Element el = parent.getChild("triggers");
        if (el == null) {
            return;
        }
        triggers.readSettings(el);
    }

    /**
     * Clears the map, re-enables the defaults, then adds stored probes. A stored probe with a
     * default's name replaces it, since putProbeConfig keys by name, and configs whose name is
     * blank after trimming are dropped.
     */
    private void readProbes(Element e) {
        probeConfigs.clear();
        registerDefaultProbes();

        Element probes = e.getChild("probes");
        if (probes == null) {
            return;
        }
        
        for (Element child: probes.getChildren("probe")) {
            ProbeConfig pc = new ProbeConfig();
            pc.readSettings(child);
            if (pc.getProbeName().trim().length() > 0) {
                putProbeConfig(pc);
            }
        }
    }

    /**
     * Enables one probe per Probe2 constant plus ids -9 and -40. Each goes through
     * setProbeEnabled, so existing configs are switched on and missing ones are created.
     */
    public void registerDefaultProbes() {
        // always enable default probes
        for (Probe2 probe : Probe2.values()) {
            setProbeEnabled(probe.getId(), true);
        }
        // additional built-in event ids
        setProbeEnabled(-9, true);
        setProbeEnabled(-40, true);
    }

    /**
     * Without a scriptProbes child the current script probe settings stay as they are.
     */
    private void readScriptProbes(Element e) {
        Element scriptProbeElement = e.getChild("scriptProbes");
        if (scriptProbeElement == null) {
            return;
        }

        scriptProbes.readSettings(scriptProbeElement);
    }

    /**
     * Clears entries before reading, so an element without customTelemetries leaves an empty list.
     */
    private void readCustomTelemetries(Element parent) {
        customTelemetries.getEntries().clear();
        Element telemetriesConf = parent.getChild("customTelemetries");
        if (telemetriesConf != null) {
            customTelemetries.readSettings(telemetriesConf);
        }
    }

    /**
     * Builds a new group on each call, so a caller can change it without affecting other sessions;
     * resetFilters uses it.
     */
    public static FilterGroup createDefaultExcludes() {
        FilterGroup grp = new FilterGroup();
        grp.setType(FilterRuleType.COMPACT);
        grp.setName("Default excludes");
        grp.setTemplate(DefaultExcludesMode.DEFAULT_EXCLUDES);
        return grp;
    }

    @Override
    public String toString() {
        // Empty for a session whose name was never set.
        return sessionName;
    }

    /**
     * Captures the given categories of this session into the memento.
     */
    public void applyMemento(SessionConfig memento, Set<SettingsCategory> categories) {
        // Here the receiver is the source and the memento is the target.
        copyTo(memento, categories);
    }

    /**
     * Restores the given categories stored in this memento into the session.
     */
    public void applyTo(SessionConfig session, Set<SettingsCategory> categories) {
        // Here the receiver, the memento, is the source and the session is the target.
        copyTo(session, categories);
    }

    /**
     * Copies only the fields of the listed categories. No category covers the session id, name,
     * userInitRequired, enableTriggersOnStartup, annotateCustomPayloads or allocationFlags, so
     * those stay as the target had them.
     */
    public void copyTo(SessionConfig ts, Set<SettingsCategory> categories) {
        if (categories.contains(SettingsCategory.CALL_TREE_RECORDING)) {
            ts.setMethodCallRecordingType(methodCallRecordingType);
            ts.setInstrumentNativeMethods(instrumentNativeMethods);
            ts.setSamplingFrequency(samplingFrequency);
            ts.setSamplingNoFilters(samplingNoFilters);
            ts.setLineNumbers(lineNumbers);

            // Nested objects are copied through an XML round trip, so the target gets its own
            // state rather than references shared with this session.
            copyXml(exceptionalMethods, ts.exceptionalMethods);
            copyXml(splitMethods, ts.splitMethods);
        }

        if (categories.contains(SettingsCategory.CALL_TREE_FILTERS)) {
            copyXml(filtersConfig, ts.getFiltersConfig());
            copyXml(ignoredMethods, ts.ignoredMethods);
        }

        if (categories.contains(SettingsCategory.ADVANCED_SETTINGS)) {
            // timeType and allocTreeRecordingType belong to this category, not to call-tree
            // recording.
            ts.setAutoUpdatePeriodLong(autoUpdatePeriodLong);
            ts.setAutoUpdatePeriodShort(autoUpdatePeriodShort);
            ts.setLibraryDebugParameters(libraryDebugParameters);
            ts.setAllocTreeRecordingType(allocTreeRecordingType);
            ts.setAllocationFrequency(allocationFrequency);
            ts.setShowSystemThreads(showSystemThreads);
            ts.setUtilConcurrentHandling(utilConcurrentHandling);
            ts.setDisableCPUProfiling(disableCPUProfiling);
            ts.setDisableMonitorContentions(disableMonitorContentions);
            ts.setTimeType(timeType);
            ts.setComponentDetection(componentDetection);
            ts.setChronoHeap(chronoHeap);
            ts.setAllUrls(allUrls);
            ts.setPayloadCap(payloadCap);
            ts.setPerThreadEventCap(perThreadEventCap);
            ts.setDescriptorCap(descriptorCap);
            ts.setHotspotPayloadCap(hotspotPayloadCap);
            ts.setRetainStackForHotspotConsolidation(retainStackForHotspotConsolidation);
            ts.setSplittingCap(splittingCap);
            ts.setExceptionalCap(exceptionalCap);
            ts.setExceptionalTimeType(exceptionalTimeType);
            ts.setAutoTuneInstrumentation(autoTuneInstrumentation);
            ts.setAutoTuneMaxAverage(autoTuneMaxAverage);
            ts.setAutoTuneMinPerMille(autoTuneMinPerMille);
            ts.setRecordArrayAlloc(recordArrayAlloc);
            ts.setSamplingPayloadCallStacks(samplingPayloadCallStacks);
            ts.setExactSamplingMonitorCallStacks(exactSamplingMonitorCallStacks);
            ts.setInternalExcludes(internalExcludes);
            ts.setSampleUnmountedVirtualThreads(sampleUnmountedVirtualThreads);
            ts.setAsyncThreadResolution(asyncThreadResolution);
            ts.setAsyncNativeSampling(asyncNativeSampling);
            ts.setAsyncBufferPercentage(asyncBufferPercentage);
        }

        if (categories.contains(SettingsCategory.TRIGGER_SETTINGS)) {
            copyXml(triggers, ts.getTriggers());
        }

        if (categories.contains(SettingsCategory.PROBE_SETTINGS)) {
            // setProbeConfigs clears the target map and copies each config, so source and target
            // do not share ProbeConfig objects.
            ts.setProbeConfigs(probeConfigs);
            copyXml(scriptProbes, ts.getScriptProbes());
        }

        // Exit handling is assigned directly to the target's fields and depends on hasUiView
        // rather than on a single named category.
        if(SettingsCategory.hasUiView(categories)) {
            ts.vmExitHandling = vmExitHandling;
            ts.vmExitHandlingTestRunner = vmExitHandlingTestRunner;
        }

        // Custom telemetries depend on hasAgentView and are copied by XML round trip like the
        // other nested settings.
        if(SettingsCategory.hasAgentView(categories)) {
            copyXml(customTelemetries, ts.getCustomTelemetries());
        }
    }

    /**
     * Serializes src with toXmlString and loads that text into dest with fromXmlString, inside
     * runExpanded; dest ends with whatever the string carries and holds no references to src's
     * objects.
     */
    protected void copyXml(AbstractPathSettings src, AbstractPathSettings dest) {
        runExpanded((Callable<Object>) () -> {
            dest.fromXmlString(src.toXmlString());
            return null;
        });
    }

    private VmExitHandling readVmExitHandling(Element e) {
        // Reads the older boolean attribute with a null fallback, so absence can be told apart
        // from a value.
        String value = readString(e, "vmCannotExit", (String)null);
        if (value != null) {
            // Boolean.parseBoolean treats only "true", in any case, as true: "TRUE" gives
            // KEEP_ALIVE, while "yes" or "1" give NONE.
            return Boolean.parseBoolean(value) ? VmExitHandling.KEEP_ALIVE : VmExitHandling.NONE;
        }

        // With no older attribute, the session's current value becomes readSettings' fallback.
        return vmExitHandling;
    }
}
