/*
 * Holds one profiling session's settings: view settings objects, filters, method lists, triggers,
 * probes, script probes and custom telemetries, plus scalar options such as JDK choice,
 * compilation mode, recording profile and VM exit handling. updateSessionId fills a fresh session
 * from the application settings store and the default template, in a fixed order after the
 * superclass step. writeSettings and readSettings persist everything under a JDOM element, with
 * each sub-configuration in its own child element. Reading falls back to the current values for
 * missing keys. copyTo transfers state to another instance, most sub-objects by a round trip
 * through their XML string form. A static, lazily loaded list of default exclude lines read from
 * the config directory is shared by all instances.
 */
package com.zendeno.settings;

import com.welneria.framework.io.FileUtil;
import com.welneria.framework.util.PersistentEnum;
import com.zendeno.agent.config.ConfigElements;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.hooks.TrackingSettings;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterRootConfig;
import com.zendeno.filter.FilterType;
import com.zendeno.filter.GroupFilterConfig;
import com.zendeno.filter.NamedFilterList;
import com.zendeno.filter.ProfilingFilterSelection;
import com.zendeno.export.AppSettings;
import com.zendeno.export.JdkInstallation;
import com.zendeno.export.RecordingProfile;
import com.zendeno.config.session.JavaVersion;
import com.zendeno.launch.JdkDetectionMode;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.viewfilter.method.MethodList;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.probe.config.NamedScriptProbeGroup;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.probe.config.ScriptProbeWriter;
import com.zendeno.settings.telemetry.TelemetryConfig;
import com.zendeno.trigger.OutputSettings;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.view.AllocationHotspotsSettings;
import com.zendeno.view.BackgroundViewSettings;
import com.zendeno.view.BiggestObjectsSettings;
import com.zendeno.view.CallTracerSettings;
import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.ChartSettings;
import com.zendeno.view.ClassMonitorSettings;
import com.zendeno.view.ClassTrackerSettings;
import com.zendeno.view.CumulateSettings;
import com.zendeno.view.GraphTypeSettings;
import com.zendeno.view.HeapWalkerReferencesSettings;
import com.zendeno.view.HeapWalkerViewSettings;
import com.zendeno.view.MeasureSettings;
import com.zendeno.view.MethodDistributionSettings;
import com.zendeno.view.MethodGraphSettings;
import com.zendeno.view.MethodStatisticsSettings;
import com.zendeno.view.MonitorHistorySettings;
import com.zendeno.view.MonitorHistoryTelemetrySettings;
import com.zendeno.view.MonitorStatisticsSettings;
import com.zendeno.view.ThreadsHistorySettings;
import com.zendeno.view.ThreadsMonitorSettings;
import com.zendeno.view.TimeBasedViewSettings;
import com.zendeno.view.TimeScaleSettings;
import com.zendeno.core.recording.AsyncBoundary;
import com.zendeno.core.recording.ExitMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jdom2.Element;

/**
 * Extends ProfilingSessionConfig, so each override here first calls the superclass version and
 * then handles the fields declared in this class.
 */
public class ProfileSettings extends ProfilingSessionConfig {
    /**
     * Name of the file under the profiler config directory whose lines become the default exclude
     * filters.
     */
    private static final String DEFAULT_EXCLUDES_FILE = "default_excludes.txt";

    /**
     * Keys for the scalar values that writeSettings writes and readSettings reads back under the
     * same name, so renaming one means earlier saved values are no longer matched on read.
     */
    private static final String TEMPLATE_ID_KEY = "templateId";
    private static final String ASK_FOR_TEMPLATE_KEY = "askForTemplate";
    private static final String AUTO_UPDATE_ALLOCATION_VIEWS_KEY = "autoUpdateAllocationViews";
    private static final String JDK_NAME_KEY = "jdkName";
    private static final String JDK_ID_KEY = "jdkId";
    private static final String JDK_MODE_KEY = "jdkMode";
    private static final String COMPILATION_MODE_KEY = "compilationMode";
    private static final String COMPILATION_TARGET_KEY = "compilationTarget";
    private static final String RECORDING_PROFILE_ID_KEY = "recordingProfileId";
    private static final String VM_EXIT_HANDLING_KEY = "vmExitHandling";
    private static final String VM_EXIT_HANDLING_TEST_RUNNER_KEY = "vmExitHandlingTestRunner";
    /**
     * Name of the child element that gathers the output of every view settings object, in both
     * writeSettings and readSettings.
     */
    private static final String VIEW_SETTINGS_KEY = "viewSettings";
    private static final String PROBE_TELEMETRIES_KEY = "probeTelemetries";
    private static final String PROBE_TRACKER_KEY = "probeTracker";
    private static final String PROBE_TIME_LINE_KEY = "probeTimeLine";
    private static final String PROBE_HOTSPOTS_KEY = "probeHotspots";
    private static final String OVERVIEW_TELEMETRY_KEY = "overviewTelemetry";
    private static final String VM_TELEMETRIES_KEY = "vmTelemetries";
    private static final String HEAP_WALKER_ALLOCATIONS_VIEW_KEY = "heapWalkerAllocationsView";
    private static final String HEAP_WALKER_CLASSES_VIEW_KEY = "heapWalkerClassesView";
    private static final String HEAP_WALKER_CHRONO_VIEW_KEY = "heapWalkerChronoView";
    private static final String ALLOCATIONS_MONITOR_KEY = "allocationsMonitor";
    private static final String INVOCATION_VIEW_KEY = "invocationView";
    private static final String HOTSPOTS_VIEW_KEY = "hotspotsView";
    private static final String EXCEPTIONAL_METHODS_KEY = "exceptionalMethods";
    private static final String IGNORED_METHODS_KEY = "ignoredMethods";
    private static final String CURRENT_MONITORS_KEY = "currentMonitors";

    /**
     * Shared by all instances and null until ensureDefaultExcludesLoaded reads the file. A failed
     * read leaves it null, so the next call tries the file again.
     */
    private static List<String> defaultExcludes;

    /**
     * Builds a new group with new filters on every call, so a caller can change the result without
     * touching the cached lines or another caller's group.
     */
    public static GroupFilterConfig loadDefaultExcludes() {
        ensureDefaultExcludesLoaded();
        return toFilterConfig(defaultExcludes);
    }

    /**
     * Reads the file at most once per successful load; a read failure propagates as the
     * RuntimeException from readExcludesFile.
     */
    private static void ensureDefaultExcludesLoaded() {
        if (defaultExcludes == null) {
            defaultExcludes = readExcludesFile(new File(ProfilerConfig.getInstance().getConfigDir(), DEFAULT_EXCLUDES_FILE));
        }
    }

    /**
     * Wraps the checked IOException in an unchecked exception whose message carries the file path;
     * the IOException itself is not passed on as cause.
     */
    private static LinkedList<String> readExcludesFile(File file) {
        try {
            return FileUtil.readLines(file);
        } catch (IOException e) {
            throw new RuntimeException("An error occurred while reading\n" + file.toString());
        }
    }

    /**
     * Turns each line into a COMPACT filter named by the trimmed line and wraps all of them in a
     * COMPACT group named Default excludes. Exclusion patterns from pending filters also get that
     * group name. A null list yields an empty group, and a blank line is kept as a filter with an
     * empty name. Example: lines ' java.* ' and 'sun.*' give one group holding filters 'java.*'
     * and 'sun.*'.
     */
    private static GroupFilterConfig toFilterConfig(List<String> excludes) {
        List filters = new ArrayList();

        if (excludes != null) {
            for (String exclude : excludes) {
                FilterConfig filter = new FilterConfig();
                filter.setName(exclude.trim());
                filter.setType(FilterType.COMPACT);
                filters.add(filter);
            }
        }

        GroupFilterConfig group = new GroupFilterConfig();
        group.setType(FilterType.COMPACT);
        group.setName("Default excludes");
        group.setFilters(filters);
        return group;
    }

    /**
     * Key of the session template these settings were filled from. Empty means none, and
     * getTemplateSession then returns null without any lookup.
     */
    private String templateId = "";
    /**
     * Set to true by attachToCurrentSession when it finds a template. copyTo does not transfer it.
     */
    private boolean askForTemplate;
    private boolean autoUpdateAllocationViews = false;
    private String jdkName = "";
    private String jdkId = "";
    private JdkOverrideMode jdkMode = JdkOverrideMode.DEFAULT;
    private JdkDetectionMode compilationMode = JdkDetectionMode.AUTO;
    /**
     * Defaults to the first constant declared in JavaVersion.
     */
    private JavaVersion compilationTarget = JavaVersion.values()[0];
    /**
     * Looked up in the settings store by isFeatureEnabled on every call. An id that matches no
     * recording profile turns every feature off.
     */
    private String recordingProfileId = "";
    /**
     * Exit handling is kept separately for ordinary runs and for test-runner runs.
     * getVmExitHandling and setVmExitHandling pick one of the two fields by their boolean flag.
     */
    private ExitMode vmExitHandling = ExitMode.NONE;
    private ExitMode vmExitHandlingTestRunner = ExitMode.SAVE_SNAPSHOT;
    /**
     * Persisted as the text of a compiledScripts element and copied as is by copyTo.
     */
    protected String compiledScripts = "";

    /**
     * Insertion-ordered set: listeners are notified in registration order, and adding the same
     * listener twice registers it only once.
     */
    private LinkedHashSet<FilterListener> listeners = new LinkedHashSet<>();
    /**
     * Each view settings object is created once in the constructor and never reassigned in this
     * class. readSettings and copyView change their contents in place, so references handed out by
     * the getters stay current.
     */
    private CallTreeSettings invocationView;
    private CallTreeSettings hotspotsView;
    private CallTracerSettings vmOverview;
    private MethodStatisticsSettings cpuView;
    private MethodDistributionSettings gcView;
    private ThreadsHistorySettings classLoadingView;
    private ThreadsMonitorSettings threadsView;
    private TimeScaleSettings currentMonitors;
    private MonitorHistorySettings locksView;
    private MonitorHistoryTelemetrySettings systemPropertiesView;
    private MonitorStatisticsSettings environmentView;
    private MethodGraphSettings ioView;
    private ClassMonitorSettings exceptionsView;
    private CumulateSettings allocationsMonitor;
    private AllocationHotspotsSettings memoryView;
    private HeapWalkerViewSettings heapView;
    private MeasureSettings heapWalkerClassesView;
    private CumulateSettings heapWalkerAllocationsView;
    private BiggestObjectsSettings jvmView;
    private HeapWalkerReferencesSettings monitorsView;
    private ChartSettings heapWalkerChronoView;
    private ClassTrackerSettings gcDetailsView;
    private GraphTypeSettings probeTracker;
    private GraphTypeSettings probeTelemetries;
    private BackgroundViewSettings probeTimeLine;
    private CallTreeSettings probeHotspots;
    private TimeBasedViewSettings overviewTelemetry;
    private GraphTypeSettings vmTelemetries;

    /**
     * Like the view settings, these are created in the constructor and only changed in place. The
     * exception is customTelemetries, which setCustomTelemetries replaces with the caller's own
     * list.
     */
    private FilterRootConfig filtersConfig;
    private DefaultProbeConfig exceptionalMethodsConfig;
    private MethodList ignoredMethodsConfig;
    private SplitScriptConfig splitMethodsConfig;
    private ComplexityProbeConfig complexityMethodsConfig;
    private OutputSettings triggersConfig;
    /**
     * Probe configurations keyed by probe name. LinkedHashMap keeps insertion order, which is the
     * order writeProbes emits them in, and putting an existing key again keeps its original
     * position.
     */
    private Map<String, ProbeConfig> probes;
    private ScriptProbeWriter scriptProbesConfig;
    private ViewFilters sessionConfig;
    private List<TelemetryConfig> customTelemetries;
    /**
     * Filter patterns that readPendingFilters reads from the settings element, merges into
     * filtersConfig once and then disables.
     */
    private ProfilingFilterSelection pendingFilters;

    /**
     * Gives every view its own settings object. The ones that take a name string receive the same
     * text as their field name.
     */
    public ProfileSettings() {
        this.probes = new LinkedHashMap();
        this.customTelemetries = new ArrayList();
        this.invocationView = new CallTreeSettings("invocationView");
        this.hotspotsView = new CallTreeSettings("hotspotsView");
        this.vmOverview = new CallTracerSettings();
        this.cpuView = new MethodStatisticsSettings();
        this.gcView = new MethodDistributionSettings();
        this.classLoadingView = new ThreadsHistorySettings();
        this.threadsView = new ThreadsMonitorSettings();
        this.currentMonitors = new TimeScaleSettings("currentMonitors");
        this.locksView = new MonitorHistorySettings();
        this.systemPropertiesView = new MonitorHistoryTelemetrySettings();
        this.environmentView = new MonitorStatisticsSettings();
        this.ioView = new MethodGraphSettings();
        this.exceptionsView = new ClassMonitorSettings();
        this.allocationsMonitor = new CumulateSettings("allocationsMonitor");
        this.memoryView = new AllocationHotspotsSettings();
        this.heapView = new HeapWalkerViewSettings();
        this.heapWalkerClassesView = new MeasureSettings("heapWalkerClassesView");
        this.heapWalkerAllocationsView = new CumulateSettings("heapWalkerAllocationsView");
        this.jvmView = new BiggestObjectsSettings();
        this.monitorsView = new HeapWalkerReferencesSettings();
        this.heapWalkerChronoView = new ChartSettings("heapWalkerChronoView");
        this.gcDetailsView = new ClassTrackerSettings();
        this.probeTracker = new GraphTypeSettings("probeTracker");
        this.probeTelemetries = new GraphTypeSettings("probeTelemetries");
        this.probeTimeLine = new BackgroundViewSettings("probeTimeLine");
        this.probeHotspots = new CallTreeSettings("probeHotspots");
        this.overviewTelemetry = new BackgroundViewSettings("overviewTelemetry");
        this.vmTelemetries = new GraphTypeSettings("vmTelemetries");

        this.filtersConfig = new FilterRootConfig();
        this.exceptionalMethodsConfig = new DefaultProbeConfig();
        this.ignoredMethodsConfig = new MethodList();
        this.splitMethodsConfig = new SplitScriptConfig();
        this.complexityMethodsConfig = new ComplexityProbeConfig();
        this.triggersConfig = new OutputSettings();
        this.scriptProbesConfig = new ScriptProbeWriter();
        this.sessionConfig = new ViewFilters();
        this.pendingFilters = new ProfilingFilterSelection();
    }

    /**
     * Prepares the settings for a new session after the superclass step. Filters come from the
     * default filter template or else the default excludes, and the ignored methods are reset.
     * Next the default template session is copied in. Then triggers, the built-in probe entries
     * and script probes are set from the settings store. Because the template copy runs before the
     * last three steps, those steps act on top of whatever the template brought in.
     */
    @Override
    public void updateSessionId(boolean newSession) {
        super.updateSessionId(newSession);
        applyFilterConfig();
        initIgnoredMethods();
        attachToCurrentSession();
        applyTriggers();
        resetDefaultProbes();
        applyScriptProbes();
    }

    /**
     * Uses the store's default filter template when one is found. Otherwise the filter list is
     * rebuilt from the default excludes, so a missing template still leaves a cleared and refilled
     * list rather than the previous filters.
     */
    private void applyFilterConfig() {
        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        NamedFilterList filterTemplate = settings.findFilterTemplate(settings.getDefaultFilterTemplateId());
        if (filterTemplate != null) {
            filterTemplate.copyInto(this.filtersConfig);
        } else {
            resetFilters();
        }
    }

    /**
     * Replaces the whole ignored list with a single entry: the Groovy CallSite class, method
     * pattern '*' and an empty third argument. Any earlier entries are dropped.
     */
    public void initIgnoredMethods() {
        List methods = this.ignoredMethodsConfig.getMethods();
        methods.clear();
        methods.add(new MethodSignature("org.codehaus.groovy.runtime.callsite.CallSite", "*", ""));
    }

    /**
     * Empties the split method list in place; other references to that list see the change.
     */
    public void clearSplitMethods() {
        this.splitMethodsConfig.getMethods().clear();
    }

    /**
     * Clears all filters and then appends one Default excludes group built from the cached lines.
     * An empty exclude file adds no group and leaves the list empty. A read failure throws after
     * the list has already been cleared.
     */
    public void resetFilters() {
        this.filtersConfig.getFilters().clear();
        ensureDefaultExcludesLoaded();
        if (defaultExcludes == null) {
            return;
        }

        addFilterConfig(defaultExcludes);
    }

    /**
     * Picks the template to copy from: the store's default template, unless it is missing or a
     * system template, else the first entry of the template list. The fallback takes that first
     * entry without checking isSystem. When a template is found, askForTemplate is set, its key
     * recorded and its settings copied into this object. With no templates at all nothing changes.
     * Example: the default id names a system template and the list holds A then B, so A is used.
     */
    private void attachToCurrentSession() {
        ProfilerConfig profilerConfig = ProfilerConfig.getInstance();
        SessionDescription session = profilerConfig.findTemplate(profilerConfig.getSettingsStore().getDefaultProfilingSettingsTemplateId());
        if ((session != null) && (session.isSystem())) {
            session = null;
        }
        if (session == null) {
            List templates = profilerConfig.getTemplates();
            if (templates.size() > 0) {
                session = (SessionDescription)templates.get(0);
            }
        }
        if (session != null) {
            setAskForTemplate(true);
            this.templateId = session.getKey();
            session.copyTo(this);
        }
    }

    /**
     * A trigger set found under the store's default id is passed to addCopyTo. With no match the
     * trigger list is emptied, so no triggers from earlier settings remain.
     */
    private void applyTriggers() {
        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        TriggerGroup group = settings.findTriggerSet(settings.getDefaultTriggerSetId());
        if (group != null)
            group.addCopyTo(this.triggersConfig);
        else
            this.triggersConfig.getTriggers().clear();
    }

    /**
     * A script probe set found under the store's default id is exported into scriptProbesConfig.
     * With no match the script probe list is emptied.
     */
    private void applyScriptProbes() {
        AppSettings settings = ProfilerConfig.getInstance().getSettingsStore();
        NamedScriptProbeGroup probeSet = settings.findScriptProbeSet(settings.getDefaultScriptProbeSetId());
        if (probeSet != null)
            probeSet.exportTo(this.scriptProbesConfig);
        else
            this.scriptProbesConfig.getScriptProbes().clear();
    }

    /**
     * Appends one group built by toFilterConfig. An empty list adds nothing, so no empty group
     * ends up in filtersConfig.
     */
    private void addFilterConfig(List<String> excludes) {
        if (excludes.size() == 0) {
            return;
        }

        GroupFilterConfig group = toFilterConfig(excludes);
        this.filtersConfig.getFilters().add(group);
    }

    public String getTemplateId() {
        return this.templateId;
    }

    public void setTemplateId(String value) {
        this.templateId = value;
    }

    public boolean isAskForTemplate() {
        return this.askForTemplate;
    }

    public void setAskForTemplate(boolean value) {
        this.askForTemplate = value;
    }

    public boolean isAutoUpdateAllocationViews() {
        return this.autoUpdateAllocationViews;
    }

    public void setAutoUpdateAllocationViews(boolean value) {
        this.autoUpdateAllocationViews = value;
    }

    public String getJdkName() {
        return this.jdkName;
    }

    public String getJdkId() {
        return this.jdkId;
    }

    /**
     * Takes both the name and the key from the installation. A null argument throws before either
     * field changes.
     */
    public void setJdk(JdkInstallation jdk) {
        this.jdkName = jdk.getName();
        this.jdkId = jdk.getKey();
    }

    public JdkOverrideMode getJdkMode() {
        return this.jdkMode;
    }

    public void setJdkMode(JdkOverrideMode value) {
        this.jdkMode = value;
    }

    public JdkDetectionMode getCompilationMode() {
        return this.compilationMode;
    }

    public void setCompilationMode(JdkDetectionMode value) {
        this.compilationMode = value;
    }

    public JavaVersion getCompilationTarget() {
        return this.compilationTarget;
    }

    public void setCompilationTarget(JavaVersion value) {
        this.compilationTarget = value;
    }

    public String getRecordingProfileId() {
        return this.recordingProfileId;
    }

    public void setRecordingProfileId(String value) {
        this.recordingProfileId = value;
    }

    /**
     * Returns the test-runner mode when testRunner is true, else the ordinary mode. Their defaults
     * are SAVE_SNAPSHOT and NONE.
     */
    public ExitMode getVmExitHandling(boolean testRunner) {
        return (testRunner) ? this.vmExitHandlingTestRunner : this.vmExitHandling;
    }

    public void setVmExitHandling(ExitMode mode, boolean testRunner) {
        if (testRunner)
            this.vmExitHandlingTestRunner = mode;
        else
            this.vmExitHandling = mode;
    }

    /**
     * Shorthand for the 'cpu' feature of the recording profile selected by recordingProfileId.
     */
    public boolean isCpuEnabled() {
        return isFeatureEnabled("cpu");
    }

    /**
     * Shorthand for the 'alloc' feature of the recording profile selected by recordingProfileId.
     */
    public boolean isAllocEnabled() {
        return isFeatureEnabled("alloc");
    }

    /**
     * Resolves the recording profile by id on each call, so a profile changed in the store takes
     * effect at once. See isFeatureEnabledFor for what happens when no profile is found.
     */
    public boolean isFeatureEnabled(String feature) {
        return isFeatureEnabledFor(feature, ProfilerConfig.getInstance().getSettingsStore().findRecordingProfile(this.recordingProfileId));
    }

    /**
     * A missing profile disables every feature. Example: if the store finds no profile for
     * recordingProfileId, both isCpuEnabled and isAllocEnabled return false.
     */
    protected boolean isFeatureEnabledFor(String feature, RecordingProfile profile) {
        if (profile == null) {
            return false;
        }

        return profile.isFeatureEnabled(feature);
    }

    /**
     * An empty templateId short-circuits to null. Otherwise the result is whatever findTemplate
     * returns for the stored id.
     */
    public SessionDescription getTemplateSession() {
        if (this.templateId.length() == 0) {
            return null;
        }

        return ProfilerConfig.getInstance().findTemplate(this.templateId);
    }

    public FilterRootConfig getFilters() {
        return this.filtersConfig;
    }

    public DefaultProbeConfig getExceptionalMethods() {
        return this.exceptionalMethodsConfig;
    }

    public MethodList getIgnoredMethods() {
        return this.ignoredMethodsConfig;
    }

    public SplitScriptConfig getSplitMethods() {
        return this.splitMethodsConfig;
    }

    public ComplexityProbeConfig getComplexityMethods() {
        return this.complexityMethodsConfig;
    }

    public OutputSettings getTriggers() {
        return this.triggersConfig;
    }

    /**
     * Every non-negative id counts as enabled without a lookup. A negative id is mapped to a probe
     * class name and counts as enabled only if a ProbeConfig exists under that name and is
     * enabled. Example: id 3 returns true at once, while id -9 checks the entry that
     * resetDefaultProbes creates for it.
     */
    public boolean isProbeEnabled(int probeId) {
        if (probeId >= 0) {
            return true;
        }
        ProbeConfig probe = (ProbeConfig) this.probes.get(ConfigElements.probeClassName(probeId));

        return (probe != null) && (probe.isEnabled());
    }

    /**
     * Creates a ProbeConfig under the mapped class name when none exists, else changes the
     * existing one. Putting an existing entry again stores the same object under the same key, so
     * its map position stays the same.
     */
    public void setProbeEnabled(int probeId, boolean enabled) {
        String name = ConfigElements.probeClassName(probeId);
        ProbeConfig probe = (ProbeConfig) this.probes.get(name);
        if (probe == null) {
            probe = new ProbeConfig(name, enabled);
        } else {
            probe.setEnabled(enabled);
        }
        this.probes.put(name, probe);
    }

    /**
     * Keys by the probe's own name, so it replaces any probe already stored under that name.
     */
    public void putProbe(ProbeConfig probe) {
        this.probes.put(probe.getName(), probe);
    }

    public ProbeConfig getProbe(String name) {
        return (ProbeConfig)this.probes.get(name);
    }

    /**
     * Copies the collection into a new list, retrying whenever a concurrent change makes the copy
     * throw ConcurrentModificationException. There is no retry limit: it loops until one pass
     * completes without interference.
     */
    private static <T> List<T> snapshot(Collection<T> collection) {
        while (true)
            try {
                return new ArrayList(collection);
            }
            catch (ConcurrentModificationException ce) {
                // retry until the copy succeeds
            }
    }

    /**
     * Returns the probes whose names do not start with 'builtin.', taken from a snapshot so that
     * map changes during the stream do not disturb it. Example: 'builtin.TrackingInterceptor' is
     * left out, while 'my.Probe' is kept.
     */
    protected final List<ProbeConfig> getCustomProbes()
    {
        return snapshot(this.probes.values()).stream()
                                             .filter(p -> !p.getName().startsWith("builtin."))
                                             .collect(Collectors.toList());
    }

    /**
     * Returns the live map, not a copy. Changes made through it change what writeProbes writes and
     * what isProbeEnabled reports.
     */
    public Map<String, ProbeConfig> getProbes() {
        return this.probes;
    }

    /**
     * Replaces the current contents with the probe.copy() results of the given probes. Each is
     * keyed by the probe's own name rather than by its key in the source map.
     */
    public void setProbes(Map<String, ProbeConfig> map) {
        this.probes.clear();
        for (ProbeConfig probe : map.values()) {
            this.probes.put(probe.getName(), probe.copy());
        }
    }

    /**
     * Returns the definition of the named probe. When the probe is absent, create false returns
     * null and create true first adds an enabled ProbeConfig. Callers that only read pass false,
     * so they add no entries.
     */
    public Probe2 getProbeAgent(String name, boolean create) {
        ProbeConfig probe = (ProbeConfig)this.probes.get(name);
        if (probe == null) {
            if (!create) {
                return null;
            }
            probe = new ProbeConfig(name, true);
            this.probes.put(name, probe);
        }

        return probe.getProbeDefinition();
    }

    public ScriptProbeWriter getScriptProbes() {
        return this.scriptProbesConfig;
    }

    public List<TelemetryConfig> getCustomTelemetries() {
        return this.customTelemetries;
    }

    public void setCustomTelemetries(List<TelemetryConfig> value) {
        this.customTelemetries = value;
    }

    /**
     * Reads the async boundary ids from the tracking probe's definition without creating that
     * probe, and maps each id through AsyncBoundary.findById. Without such a probe the result is
     * an empty set. The cast expects that probe's definition to be a TrackingSettings.
     */
    public EnumSet<AsyncBoundary> getTrackingFlags() {
        TrackingSettings settings = (TrackingSettings)getProbeAgent("builtin.TrackingInterceptor", false);
        if (settings != null) {
            List flags = new ArrayList();
            for (Integer id : settings.getIds()) {
                flags.add(AsyncBoundary.findById(id.intValue()));
            }

            return AsyncBoundary.enumSetOf(flags);
        }

        return EnumSet.noneOf(AsyncBoundary.class);
    }

    /**
     * Creates the tracking probe if needed and replaces its id list with the ids of the given
     * flags, in the set's iteration order. An empty set stores an empty list.
     */
    public void setTrackingFlags(EnumSet<AsyncBoundary> set) {
        TrackingSettings settings = (TrackingSettings)getProbeAgent("builtin.TrackingInterceptor", true);
        List ids = new ArrayList(set.size());
        for (AsyncBoundary flag : set) {
            ids.add(Integer.valueOf(flag.getId()));
        }

        settings.setIds((List<Integer>)ids);
    }

    /**
     * Listeners registered here are notified by notifyProbeAdded and notifyProbeRemoved.
     */
    public void addListener(FilterListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(FilterListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Builds one event carrying this object and the name and hands it to every listener in
     * registration order. A listener that throws stops delivery to the ones after it.
     */
    public void notifyProbeAdded(String name) {
        FilterEvent event = new FilterEvent(this, name);
        for (FilterListener listener : this.listeners)
            listener.onFilterAdded(event);
    }

    /**
     * Delivers in the same way as notifyProbeAdded, but calls onFilterRemoved.
     */
    public void notifyProbeRemoved(String name) {
        FilterEvent event = new FilterEvent(this, name);
        for (FilterListener listener : this.listeners)
            listener.onFilterRemoved(event);
    }

    public CallTreeSettings getInvocationView()
    {
        return this.invocationView;
    }

    public CallTreeSettings getHotspotsView() {
        return this.hotspotsView;
    }

    public CallTracerSettings getVmOverview() {
        return this.vmOverview;
    }

    public MethodStatisticsSettings getCpuView() {
        return this.cpuView;
    }

    public MethodDistributionSettings getGcView() {
        return this.gcView;
    }

    public ThreadsHistorySettings getClassLoadingView() {
        return this.classLoadingView;
    }

    public ThreadsMonitorSettings getThreadsView() {
        return this.threadsView;
    }

    public TimeScaleSettings getCurrentMonitors() {
        return this.currentMonitors;
    }

    public MonitorHistorySettings getLocksView() {
        return this.locksView;
    }

    public MonitorHistoryTelemetrySettings getSystemPropertiesView() {
        return this.systemPropertiesView;
    }

    public MonitorStatisticsSettings getEnvironmentView() {
        return this.environmentView;
    }

    public MethodGraphSettings getIoView() {
        return this.ioView;
    }

    public ClassMonitorSettings getExceptionsView() {
        return this.exceptionsView;
    }

    public CumulateSettings getAllocationsMonitor() {
        return this.allocationsMonitor;
    }

    public AllocationHotspotsSettings getMemoryView() {
        return this.memoryView;
    }

    public HeapWalkerViewSettings getHeapView() {
        return this.heapView;
    }

    public MeasureSettings getHeapWalkerClassesView() {
        return this.heapWalkerClassesView;
    }

    public CumulateSettings getHeapWalkerAllocationsView() {
        return this.heapWalkerAllocationsView;
    }

    public BiggestObjectsSettings getJvmView() {
        return this.jvmView;
    }

    public HeapWalkerReferencesSettings getMonitorsView() {
        return this.monitorsView;
    }

    public TimeBasedViewSettings getOverviewTelemetry() {
        return this.overviewTelemetry;
    }

    public GraphTypeSettings getVmTelemetries() {
        return this.vmTelemetries;
    }

    public ChartSettings getHeapWalkerChronoView() {
        return this.heapWalkerChronoView;
    }

    public ClassTrackerSettings getGcDetailsView() {
        return this.gcDetailsView;
    }

    public GraphTypeSettings getProbeTracker() {
        return this.probeTracker;
    }

    public GraphTypeSettings getProbeTelemetries() {
        return this.probeTelemetries;
    }

    public BackgroundViewSettings getProbeTimeLine() {
        return this.probeTimeLine;
    }

    public CallTreeSettings getProbeHotspots() {
        return this.probeHotspots;
    }

    public ViewFilters getSessionConfig() {
        return this.sessionConfig;
    }

    /**
     * Writes the scalar values first. Then come filters and method lists, triggers, probes, script
     * probes and custom telemetries as separate children, then one viewSettings child holding the
     * output of all view objects. Last come the session view filters and the compiledScripts text.
     * readSettings looks for the same keys and element names, so a name must change in both
     * methods together.
     */
    @Override
    public void writeSettings(Element parent) {
        super.writeSettings(parent);
        writeString(parent, TEMPLATE_ID_KEY, this.templateId);
        writeBoolean(parent, ASK_FOR_TEMPLATE_KEY, this.askForTemplate);
        writeBoolean(parent, AUTO_UPDATE_ALLOCATION_VIEWS_KEY, this.autoUpdateAllocationViews);
        writeString(parent, JDK_NAME_KEY, this.jdkName);
        writeString(parent, JDK_ID_KEY, this.jdkId);
        writeEnum(parent, JDK_MODE_KEY, (PersistentEnum) this.jdkMode);
        writeEnum(parent, COMPILATION_MODE_KEY, (PersistentEnum) this.compilationMode);
        writeEnum(parent, COMPILATION_TARGET_KEY, (PersistentEnum) this.compilationTarget);
        writeString(parent, RECORDING_PROFILE_ID_KEY, this.recordingProfileId);
        writeInt(parent, VM_EXIT_HANDLING_KEY, this.vmExitHandling.getId());
        writeInt(parent, VM_EXIT_HANDLING_TEST_RUNNER_KEY, this.vmExitHandlingTestRunner.getId());

        writeFilters(parent);

        writeTriggers(parent);
        writeProbes(parent);
        writeScriptProbes(parent);
        writeCustomTelemetries(parent);

        Element viewSettings = new Element(VIEW_SETTINGS_KEY);
        this.invocationView.writeSettings(viewSettings);
        this.hotspotsView.writeSettings(viewSettings);
        this.vmOverview.writeSettings(viewSettings);
        this.cpuView.writeSettings(viewSettings);
        this.gcView.writeSettings(viewSettings);
        this.classLoadingView.writeSettings(viewSettings);
        this.currentMonitors.writeSettings(viewSettings);
        this.locksView.writeSettings(viewSettings);
        this.systemPropertiesView.writeSettings(viewSettings);
        this.environmentView.writeSettings(viewSettings);
        this.threadsView.writeSettings(viewSettings);
        this.ioView.writeSettings(viewSettings);
        this.exceptionsView.writeSettings(viewSettings);
        this.allocationsMonitor.writeSettings(viewSettings);
        this.memoryView.writeSettings(viewSettings);
        this.heapView.writeSettings(viewSettings);
        this.heapWalkerClassesView.writeSettings(viewSettings);
        this.heapWalkerAllocationsView.writeSettings(viewSettings);
        this.jvmView.writeSettings(viewSettings);
        this.monitorsView.writeSettings(viewSettings);
        this.heapWalkerChronoView.writeSettings(viewSettings);
        this.gcDetailsView.writeSettings(viewSettings);
        this.probeTracker.writeSettings(viewSettings);
        this.probeTelemetries.writeSettings(viewSettings);
        this.probeTimeLine.writeSettings(viewSettings);
        this.probeHotspots.writeSettings(viewSettings);
        this.overviewTelemetry.writeSettings(viewSettings);
        this.vmTelemetries.writeSettings(viewSettings);
        parent.addContent(viewSettings);

        // Writes directly under parent rather than into a child element of its own, and
        // readSettings reads it from parent in the same way.
        this.sessionConfig.writeSettings(parent);

        // Written even when compiledScripts is empty, which gives an element with empty text that
        // readSettings reads back as an empty string.
        Element compiledScriptsElem = new Element("compiledScripts");
        compiledScriptsElem.setText(this.compiledScripts);
        parent.addContent(compiledScriptsElem);
    }

    /**
     * Gives each of the five configurations its own child element, under the names that
     * readFilters looks up.
     */
    private void writeFilters(Element parent) {
        Element filters = new Element("filters");
        this.filtersConfig.writeSettings(filters);
        parent.addContent(filters);

        Element exceptionalMethods = new Element("exceptionalMethods");
        this.exceptionalMethodsConfig.writeSettings(exceptionalMethods);
        parent.addContent(exceptionalMethods);

        Element ignoredMethods = new Element("ignoredMethods");
        this.ignoredMethodsConfig.writeSettings(ignoredMethods);
        parent.addContent(ignoredMethods);

        Element splitMethods = new Element("splitMethods");
        this.splitMethodsConfig.writeSettings(splitMethods);
        parent.addContent(splitMethods);

        Element complexityMethods = new Element("complexityMethods");
        this.complexityMethodsConfig.writeSettings(complexityMethods);
        parent.addContent(complexityMethods);
    }

    /**
     * The triggers element is what readTriggers looks up; an empty trigger list still writes the
     * element.
     */
    private void writeTriggers(Element parent) {
        Element triggers = new Element("triggers");
        this.triggersConfig.writeSettings(triggers);
        parent.addContent(triggers);
    }

    /**
     * Emits probes in map insertion order, each ProbeConfig adding its own content to the probes
     * element. readProbes expects probe children inside it.
     */
    private void writeProbes(Element parent) {
        Element probesElut = new Element("probes");
        for (ProbeConfig probe : this.probes.values()) {
            probe.writeSettings(probesElut);
        }
        parent.addContent(probesElut);
    }

    private void writeScriptProbes(Element parent) {
        Element scriptProbes = new Element("scriptProbes");
        this.scriptProbesConfig.writeSettings(scriptProbes);
        parent.addContent(scriptProbes);
    }

    /**
     * Wraps each telemetry in its own telemetry element, the name readCustomTelemetries iterates
     * over. An empty list still writes an empty customTelemetries element.
     */
    private void writeCustomTelemetries(Element parent) {
        Element customTelemetries = new Element("customTelemetries");
        for (TelemetryConfig telemetry : this.customTelemetries) {
            Element telemetryElement = new Element("telemetry");
            telemetry.writeSettings(telemetryElement);
            customTelemetries.addContent(telemetryElement);
        }
        parent.addContent(customTelemetries);
    }

    /**
     * Reads in the same order as writeSettings. Each scalar uses the current field value as its
     * fallback when the key is missing, so a partial element changes only what it contains. Probes
     * and custom telemetries are rebuilt from scratch. Most other sub-configurations are read only
     * if their element exists and are otherwise left as they were.
     */
    @Override
    public void readSettings(Element parent) {
        super.readSettings(parent);
        this.templateId = readString(parent, TEMPLATE_ID_KEY, this.templateId);
        this.askForTemplate = readBoolean(parent, ASK_FOR_TEMPLATE_KEY, this.askForTemplate);
        this.autoUpdateAllocationViews = readBoolean(parent, AUTO_UPDATE_ALLOCATION_VIEWS_KEY, this.autoUpdateAllocationViews);
        this.jdkName = readString(parent, JDK_NAME_KEY, this.jdkName);
        this.jdkId = readString(parent, JDK_ID_KEY, this.jdkId);
        this.jdkMode = (JdkOverrideMode)readEnum(parent, JDK_MODE_KEY, (Enum) this.jdkMode);
        this.compilationMode = (JdkDetectionMode)readEnum(parent, "compilationMode", (Enum) this.compilationMode);
        this.compilationTarget = (JavaVersion)readEnum(parent, "compilationTarget", (Enum) this.compilationTarget);
        this.recordingProfileId = readString(parent, RECORDING_PROFILE_ID_KEY, this.recordingProfileId);
        // The fallback for vmExitHandling comes from readVmExitHandling, so an element without
        // this key but with vmCannotExit still yields a mode. Example: no vmExitHandling key and
        // vmCannotExit='true' give KEEP_ALIVE, while vmCannotExit='no' gives NONE.
        this.vmExitHandling = ExitMode.fromId(readInt(parent, VM_EXIT_HANDLING_KEY, readVmExitHandling(parent).getId()));
        this.vmExitHandlingTestRunner = ExitMode.fromId(readInt(parent, VM_EXIT_HANDLING_TEST_RUNNER_KEY, this.vmExitHandlingTestRunner.getId()));

        // Runs before readPendingFilters, so pending patterns are appended after the filters
        // loaded here.
        readFilters(parent);

        readTriggers(parent);
        readProbes(parent);
        readScriptProbes(parent);
        readCustomTelemetries(parent);

        Element viewSettings = parent.getChild(VIEW_SETTINGS_KEY);
        // A missing viewSettings element leaves every view object unchanged.
        if (viewSettings != null) {
            this.invocationView.readSettings(viewSettings);
            this.hotspotsView.readSettings(viewSettings);
            this.vmOverview.readSettings(viewSettings);
            this.cpuView.readSettings(viewSettings);
            this.gcView.readSettings(viewSettings);
            this.classLoadingView.readSettings(viewSettings);
            this.currentMonitors.readSettings(viewSettings);
            this.locksView.readSettings(viewSettings);
            this.systemPropertiesView.readSettings(viewSettings);
            this.environmentView.readSettings(viewSettings);
            this.threadsView.readSettings(viewSettings);
            this.ioView.readSettings(viewSettings);
            this.exceptionsView.readSettings(viewSettings);
            this.allocationsMonitor.readSettings(viewSettings);
            this.memoryView.readSettings(viewSettings);
            this.heapView.readSettings(viewSettings);
            this.heapWalkerClassesView.readSettings(viewSettings);
            this.heapWalkerAllocationsView.readSettings(viewSettings);
            this.jvmView.readSettings(viewSettings);
            this.monitorsView.readSettings(viewSettings);
            this.heapWalkerChronoView.readSettings(viewSettings);
            this.gcDetailsView.readSettings(viewSettings);
            this.probeTracker.readSettings(viewSettings);
            this.probeTelemetries.readSettings(viewSettings);
            this.probeTimeLine.readSettings(viewSettings);
            this.probeHotspots.readSettings(viewSettings);
            this.overviewTelemetry.readSettings(viewSettings);
            this.vmTelemetries.readSettings(viewSettings);
        }

        this.sessionConfig.readSettings(parent);

        // A missing compiledScripts element keeps the current text.
        Element compiledScriptsElem = parent.getChild("compiledScripts");
        if (compiledScriptsElem != null)
            this.compiledScripts = compiledScriptsElem.getText();

        // Must come after readFilters, because it appends to the filter list that readFilters has
        // just loaded; run earlier, the appended filters could be overwritten by the stored ones.
        readPendingFilters(parent);
    }

    /**
     * Derives a mode from the vmCannotExit string. parseBoolean returns true only for 'true' in
     * any letter case, which maps to KEEP_ALIVE, and any other value maps to NONE. Without the
     * key, the current vmExitHandling is kept.
     */
    private ExitMode readVmExitHandling(Element parent) {
        String vmCannotExit = readString(parent, "vmCannotExit", (String)null);
        if (vmCannotExit != null) {
            return (Boolean.parseBoolean(vmCannotExit)) ? ExitMode.KEEP_ALIVE : ExitMode.NONE;
        }

        return this.vmExitHandling;
    }

    /**
     * Merges the pending patterns only when the selection is active. Inclusive patterns each
     * become one PROFILED filter appended directly. Otherwise they become one COMPACT Default
     * excludes group through addFilterConfig, which skips an empty list. The selection is disabled
     * afterwards. Example: active inclusive patterns 'a.*' and 'b.*' add two PROFILED filters
     * after the loaded ones.
     */
    private void readPendingFilters(Element element) {
        this.pendingFilters.readFrom(element);
        if (this.pendingFilters.isActive()) {
            if (this.pendingFilters.isInclusive()) {
                for (String pattern : this.pendingFilters.getPatterns()) {
                    FilterConfig filter = new FilterConfig();
                    filter.setName(pattern);
                    filter.setType(FilterType.PROFILED);
                    this.filtersConfig.getFilters().add(filter);
                }
            } else {
                addFilterConfig(this.pendingFilters.getPatterns());
            }
            this.pendingFilters.disable();
        }
    }

    /**
     * Each section is optional. A missing element leaves that configuration as it was instead of
     * emptying it.
     */
    private void readFilters(Element parent) {
        Element filters = parent.getChild("filters");
        if (filters != null) {
            this.filtersConfig.readSettings(filters);
        }

        Element exceptionalMethods = parent.getChild("exceptionalMethods");
        if (exceptionalMethods != null) {
            this.exceptionalMethodsConfig.readSettings(exceptionalMethods);
        }

        Element ignoredMethods = parent.getChild("ignoredMethods");
        if (ignoredMethods != null) {
            this.ignoredMethodsConfig.readSettings(ignoredMethods);
        }

        Element splitMethods = parent.getChild("splitMethods");
        if (splitMethods != null) {
            this.splitMethodsConfig.readSettings(splitMethods);
        }

        Element complexityMethods = parent.getChild("complexityMethods");
        if (complexityMethods != null)
            this.complexityMethodsConfig.readSettings(complexityMethods);
    }

    /**
     * A missing triggers element keeps the current triggers.
     */
    private void readTriggers(Element parent)
    {
        Element triggers = parent.getChild("triggers");
        if (triggers == null) {
            return;
        }

        this.triggersConfig.readSettings(triggers);
    }

    /**
     * Starts from an empty map, adds the default built-in entries, and then lets stored probes
     * replace them by name. A stored entry for a built-in probe therefore wins over the default.
     * Stored probes whose name is blank after trimming are dropped. Without a probes element only
     * the defaults remain.
     */
    private void readProbes(Element parent) {
        this.probes.clear();

        resetDefaultProbes();

        Element probesElem = parent.getChild("probes");
        if (probesElem == null) {
            return;
        }

        for (Element probeElement : (List<Element>)probesElem.getChildren("probe")) {
            ProbeConfig probe = new ProbeConfig();
            probe.readSettings(probeElement);
            if (probe.getName().trim().length() > 0)
                putProbe(probe);
        }
    }

    /**
     * Enables one entry per ProbeType code plus the ids -9 and -40. Missing entries are created,
     * and entries already present are set back to enabled.
     */
    private void resetDefaultProbes() {
        for (ProbeType probeType : ProbeType.values())
            setProbeEnabled(probeType.getCode(), true);

        setProbeEnabled(-9, true);
        setProbeEnabled(-40, true);
    }

    /**
     * A missing scriptProbes element keeps the current script probes.
     */
    private void readScriptProbes(Element parent) {
        Element scriptProbes = parent.getChild("scriptProbes");
        if (scriptProbes == null) {
            return;
        }

        this.scriptProbesConfig.readSettings(scriptProbes);
    }

    /**
     * Clears first, so a missing customTelemetries element leaves the list empty instead of
     * keeping old entries. The clear acts on whatever list setCustomTelemetries last installed.
     */
    private void readCustomTelemetries(Element parent) {
        this.customTelemetries.clear();
        Element customTelemetriesElem = parent.getChild("customTelemetries");
        if (customTelemetriesElem != null) {
            for (Element telemetryElement : (List<Element>)customTelemetriesElem.getChildren("telemetry")) {
                TelemetryConfig telemetry = new TelemetryConfig();
                telemetry.readSettings(telemetryElement);
                this.customTelemetries.add(telemetry);
            }
        }
    }

    /**
     * After the superclass copy, a target that is a ProfileSettings receives the scalar fields and
     * the view and method-list objects through copyFrom. Filters, triggers and script probes go
     * through an XML string round trip, and the target also gets copies of the probes and the
     * session view filters. Other target types get only the superclass part. askForTemplate,
     * customTelemetries and listeners are not transferred.
     */
    @Override
    public void copyTo(ProfilingSessionConfig target) {
        super.copyTo(target);
        if ((target instanceof ProfileSettings)) {
            ProfileSettings other = (ProfileSettings)target;
            other.setRecordingProfileId(this.recordingProfileId);
            other.setEnableTriggersOnStartup(isEnableTriggersOnStartup());
            other.templateId = this.templateId;
            other.autoUpdateAllocationViews = this.autoUpdateAllocationViews;
            other.jdkName = this.jdkName;
            other.jdkId = this.jdkId;
            other.jdkMode = this.jdkMode;
            other.compilationMode = this.compilationMode;
            other.compilationTarget = this.compilationTarget;
            other.recordingProfileId = this.recordingProfileId;
            other.vmExitHandling = this.vmExitHandling;
            other.vmExitHandlingTestRunner = this.vmExitHandlingTestRunner;
            other.compiledScripts = this.compiledScripts;
            
            // copyFrom(other) writes this object's view and method-list state into other, because
            // copyView takes the source as its first argument.
            copyFrom(other);

            copyView(this.filtersConfig, other.getFilters());
            copyView(this.triggersConfig, other.getTriggers());
            // setProbes clears the target's map and fills it with probe.copy() results keyed by
            // probe name.
            other.setProbes(this.probes);
            copyView(this.scriptProbesConfig, other.getScriptProbes());
            this.sessionConfig.copyTo(other.sessionConfig);
        }
    }

    /**
     * Equal only to another ProfileSettings that passes the superclass check and has equal filter,
     * exceptional, ignored, split and complexity lists. Each list comparison is also gated by
     * isSettingComparable for that field's name. Probes, triggers, script probes, views and the
     * scalar fields declared here are not compared.
     */
    @Override
    public boolean sameAs(Object obj) {
        if (!(obj instanceof ProfileSettings)) {
            return false;
        }

        ProfileSettings other = (ProfileSettings)obj;
        return (super.sameAs(obj)) && 
        		(this.filtersConfig.getFilters().equals(other.getFilters().getFilters())) && (isSettingComparable("filtersConfig")) && 
        		(this.exceptionalMethodsConfig.getMethods().equals(other.getExceptionalMethods().getMethods())) && (isSettingComparable("exceptionalMethodsConfig")) && 
        		(this.ignoredMethodsConfig.getMethods().equals(other.getIgnoredMethods().getMethods())) && (isSettingComparable("ignoredMethodsConfig")) && 
        		(this.splitMethodsConfig.getMethods().equals(other.getSplitMethods().getMethods())) && (isSettingComparable("splitMethodsConfig")) && 
        		(this.complexityMethodsConfig.getMethods().equals(other.getComplexityMethods().getMethods())) && (isSettingComparable("complexityMethodsConfig"));
    }

    /**
     * Prints the filters, probes and script probes of this object (int) and of the argument (ext)
     * to standard error. The cast throws for an argument that is not a ProfileSettings.
     */
    @Override
    protected void logDifferences(ProfilingSessionConfig obj) {
        super.logDifferences(obj);
        ProfileSettings other = (ProfileSettings)obj;
        System.err.println("filtersConfig: int: " + this.filtersConfig.getFilters() + " ext: " + other.getFilters().getFilters());
        System.err.println("probeConfigs: int: " + this.probes + " ext: " + other.probes);
        System.err.println("scriptProbesConfig: int: " + this.scriptProbesConfig + " ext: " + other.scriptProbesConfig);
    }

    /**
     * other is the target here: each view and method-list object of this instance is copied into
     * the matching object of other. filtersConfig, triggers, probes and script probes are not
     * included; copyTo handles those separately.
     */
    public void copyFrom(ProfileSettings other) {
        copyView(this.invocationView, other.invocationView);
        copyView(this.hotspotsView, other.hotspotsView);
        copyView(this.vmOverview, other.vmOverview);
        copyView(this.cpuView, other.cpuView);
        copyView(this.gcView, other.gcView);
        copyView(this.classLoadingView, other.classLoadingView);
        copyView(this.currentMonitors, other.currentMonitors);
        copyView(this.locksView, other.locksView);
        copyView(this.systemPropertiesView, other.systemPropertiesView);
        copyView(this.environmentView, other.environmentView);
        copyView(this.threadsView, other.threadsView);
        copyView(this.ioView, other.ioView);
        copyView(this.exceptionsView, other.exceptionsView);
        copyView(this.allocationsMonitor, other.allocationsMonitor);
        copyView(this.memoryView, other.memoryView);
        copyView(this.heapView, other.heapView);
        copyView(this.heapWalkerClassesView, other.heapWalkerClassesView);
        copyView(this.heapWalkerAllocationsView, other.heapWalkerAllocationsView);
        copyView(this.jvmView, other.jvmView);
        copyView(this.monitorsView, other.monitorsView);
        copyView(this.heapWalkerChronoView, other.heapWalkerChronoView);
        copyView(this.gcDetailsView, other.gcDetailsView);
        copyView(this.probeTracker, other.probeTracker);
        copyView(this.probeTelemetries, other.probeTelemetries);
        copyView(this.probeTimeLine, other.probeTimeLine);
        copyView(this.probeHotspots, other.probeHotspots);
        copyView(this.overviewTelemetry, other.overviewTelemetry);
        copyView(this.vmTelemetries, other.vmTelemetries);

        copyView(this.exceptionalMethodsConfig, other.exceptionalMethodsConfig);
        copyView(this.ignoredMethodsConfig, other.ignoredMethodsConfig);
        copyView(this.splitMethodsConfig, other.splitMethodsConfig);
        copyView(this.complexityMethodsConfig, other.complexityMethodsConfig);
    }

    /**
     * Transfers state by serializing source to an XML string and parsing that string into target,
     * so the target is rebuilt from text rather than handed source's objects.
     */
    private void copyView(PathListSupport source, PathListSupport target) {
        target.fromXmlString(source.toXmlString());
    }
}
