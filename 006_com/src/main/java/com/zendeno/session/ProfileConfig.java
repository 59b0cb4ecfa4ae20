/*
 * Holds the settings of one profiling session (template and JDK choices, recording profile,
 * filters, method lists, triggers, probe configurations and the settings of a fixed set of views)
 * and persists them as JDOM child elements through writeTo and readFrom. resetIdFromDefault seeds
 * a configuration from the global option store in ConfigStore: the default filter template or the
 * shared default-excludes file, the default template, the trigger set, probe defaults and the
 * custom probe set. copyTo and copySettingsTo clone state into another ProfileConfig, mostly by an
 * XML round trip through copyItem, and matchesConfig compares filters and method lists. A
 * class-wide cache keeps the default-excludes lines after their first load, and registered
 * listeners are told of added or removed item ids.
 */
package com.zendeno.session;

import com.welneria.framework.io.FileUtils;
import com.zendeno.probe.CustomProbeSet;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.probe.ProbeProvider;
import com.zendeno.a.filter.FilterConfig;
import com.zendeno.a.filter.FilterGroup;
import com.zendeno.a.filter.FilterRoot;
import com.zendeno.a.filter.FilterSelection;
import com.zendeno.a.filter.FilterSet;
import com.zendeno.a.filter.FilterType;
import com.zendeno.a.methodscript.MethodList;
import com.zendeno.a.methodscript.MethodRef;
import com.zendeno.a.option.JdkMode;
import com.zendeno.a.option.JdkSource;
import com.zendeno.a.option.JdkVersion;
import com.zendeno.session.view.AllocationView;
import com.zendeno.session.view.ClassesView;
import com.zendeno.session.view.CustomView;
import com.zendeno.session.view.GraphView;
import com.zendeno.session.view.HeapClassesView;
import com.zendeno.session.view.LockView;
import com.zendeno.session.view.MethodsView;
import com.zendeno.session.view.Metric;
import com.zendeno.session.view.MonitorTrackView;
import com.zendeno.session.view.MonitorView;
import com.zendeno.session.view.ProbeTelemetryView;
import com.zendeno.session.view.ReferencesView;
import com.zendeno.session.view.SamplingView;
import com.zendeno.session.view.SnapshotView;
import com.zendeno.session.view.StatisticsView;
import com.zendeno.session.view.ThreadsView;
import com.zendeno.session.view.ThroughputView;
import com.zendeno.session.view.TimelineView;
import com.zendeno.session.view.TrackingView;
import com.zendeno.session.view.ViewBase;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.hooks.TrackingSettings;
import com.zendeno.agent.util.AgentConfig;
import com.zendeno.core.comm.command.HandoffKind;
import com.zendeno.core.d.telemetry.TelemetryType;
import com.zendeno.settings.FeatureSet;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings.JdkConfig;
import com.zendeno.trigger.PrintMessageSettings;
import com.zendeno.trigger.TriggerSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

/**
 * Each override here (resetIdFromDefault, writeTo, readFrom, copyTo, matchesConfig,
 * logDifferences) runs the SessionConfig version first and only then handles this class's own
 * state.
 */
public class ProfileConfig extends SessionConfig {
    public final static int DEFAULT_MAX_ENTRIES = 20;
    public final static int DEFAULT_PORT = 8090;

    /**
     * Resolved against the ConfigStore configuration directory; each line of this file becomes one
     * exclusive filter in the "Default excludes" group.
     */
    private static final String DEFAULT_EXCLUDES_FILE = "default_excludes.txt";
    /**
     * These keys name the child elements that writeTo writes and readFrom looks up, and some also
     * name view settings in the constructor, so each value must use the same key on both sides.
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
    private static final String VIEW_SETTINGS_KEY = "viewSettings";
    private static final String PROBE_TELEMETRIES_KEY = "probeTelemetries";
    private static final String PROBE_TRACKER_KEY = "probeTracker";
    private static final String PROBE_TIMELINE_KEY = "probeTimeLine";
    private static final String PROBE_HOTSPOTS_KEY = "probeHotspots";
    private static final String OBJECT_STATISTICS_KEY = "objectStatistics";
    private static final String CLASS_STATISTICS_KEY = "classStatistics";
    private static final String RECORDED_THROUGHPUT_KEY = "recordedThroughput";
    private static final String HEAP_STATISTICS_KEY = "heapStatistics";
    private static final String THREADS_STATISTICS_KEY = "threadsStatistics";
    private static final String GC_ACTIVITY_KEY = "gcActivity";
    private static final String CPU_LOAD_KEY = "cpuLoad";
    private static final String HEAP_WALKER_ALLOCATIONS_VIEW_KEY = "heapWalkerAllocationsView";
    private static final String HEAP_WALKER_CLASSES_VIEW_KEY = "heapWalkerClassesView";
    private static final String HEAP_WALKER_CHRONO_VIEW_KEY = "heapWalkerChronoView";
    private static final String ALLOCATIONS_MONITOR_KEY = "allocationsMonitor";
    private static final String INVOCATION_VIEW_KEY = "invocationView";
    private static final String HOTSPOTS_VIEW_KEY = "hotspotsView";
    private static final String EXCEPTIONAL_METHODS_KEY = "exceptionalMethods";
    private static final String IGNORED_METHODS_KEY = "ignoredMethods";

    /**
     * Lines of the default-excludes file, shared by every instance; null until the first
     * successful load, after which the file is not read again.
     */
    private static List defaultExcludes;

    /**
     * Each call builds a new FilterGroup with new FilterConfig entries from the cached lines, so a
     * caller can edit the result without touching the cache.
     */
    public static FilterGroup getDefaultExcludes() {
        loadDefaultExcludes();

        FilterGroup config = toExcludeConfig(defaultExcludes);
        return config;
    }

    private static void loadDefaultExcludes() {
        // The cache lives as long as the class, so edits to the file after the first load are not
        // seen.
        if (defaultExcludes != null)
            return;

        File file = new File(ConfigStore.getInstance().getConfigDirectory(), DEFAULT_EXCLUDES_FILE);
        // When reading fails, readExcludeFile throws before this assignment, so the cache stays
        // null and the next call tries the file again.
        defaultExcludes = readExcludeFile(file);
    }

    private static LinkedList readExcludeFile(File file) {
        try {
            return FileUtils.readLines(file);
        }
        catch (IOException e) {
            // The checked IOException becomes an unchecked exception naming the file, so
            // getDefaultExcludes and resetDefaultExcludes declare no throws clause.
            throw new RuntimeException("An error occurred while reading\n" + file.toString());
        }
    }

    private static FilterGroup toExcludeConfig(List list) {
        List filters = new ArrayList();

        // A null list yields a group with no filters instead of failing.
        if (list != null)
            for (Iterator iter = list.iterator(); iter.hasNext();) {
                String line = (String)iter.next();

                FilterConfig config = new FilterConfig();
                // Surrounding whitespace is trimmed, so the line "  java.* " becomes the filter
                // name "java.*".
                config.setName(line.trim());
                config.setType(FilterType.EXCLUSIVE);
                filters.add(config);
            }

        FilterGroup group = new FilterGroup();
        // Both the group and each entry inside it are EXCLUSIVE, and the group name is fixed.
        group.setType(FilterType.EXCLUSIVE);
        group.setName("Default excludes");
        group.setFilters(filters);

        return group;
    }

    /**
     * Id of the template this configuration was seeded from; getTemplate returns null while it is
     * empty and looks the id up otherwise.
     */
    private String templateId = "";
    /**
     * Set to true by selectDefaultTemplate whenever it finds a template to copy.
     */
    private boolean askForTemplate;
    private boolean autoUpdateAllocationViews = false;

    private String jdkName = "";
    private String jdkId = "";
    /**
     * Defaults used until setters, readFrom or copyTo replace them.
     */
    private JdkSource jdkMode = JdkSource.DEFAULT;
    private JdkMode compilationMode = JdkMode.AUTO;
    private JdkVersion compilationTarget = JdkVersion.VERSION_1_6;

    /**
     * Looked up in the option store's recording profiles by hasFeature; while no profile has this
     * id, every feature check is false.
     */
    private String recordingProfileId = "";

    /**
     * A LinkedHashSet, so listeners are notified in registration order and adding the same
     * listener twice has no effect.
     */
    private LinkedHashSet listeners = new LinkedHashSet();

    /**
     * Settings of each view. The constructor creates them and the shown code never replaces them,
     * so getters hand out live objects that readFrom and copySettingsTo update in place.
     */
    private Metric invocationView;
    private Metric hotspotsView;
    private ProbeTelemetryView telemetryView;
    private SamplingView samplingView;
    private LockView lockView;
    private MethodsView methodsView;
    private ThreadsView threadsView;
    private MonitorView monitorView;
    private AllocationView allocationView;
    private ClassesView classesView;
    private TrackingView trackingView;
    private MonitorTrackView allocationsMonitor;
    private ViewBase snapshotView;
    private SnapshotView snapshotOptionsView;
    private HeapClassesView heapWalkerClassesView;
    private MonitorTrackView heapWalkerAllocationsView;
    private ReferencesView referencesView;
    private ThroughputView throughputView;
    private GraphView heapWalkerChronoView;
    private CustomView customView;
    private com.zendeno.session.config.CustomView classTrackerConfig;
    private StatisticsView probeTracker;
    private StatisticsView probeTelemetries;
    private TimelineView probeTimeLine;
    private Metric probeHotspots;
    private StatisticsView objectStatistics;
    private StatisticsView classStatistics;
    private GraphView recordedThroughput;
    private StatisticsView heapStatistics;
    private StatisticsView threadsStatistics;
    private StatisticsView gcActivity;
    private StatisticsView cpuLoad;

    /**
     * Filters and the two method lists are written and read together by writeFilters and
     * readFilters.
     */
    private FilterRoot filters;
    private MethodList exceptionalMethods;
    private MethodList ignoredMethods;
    private PrintMessageSettings triggers;

    /**
     * Probe configurations keyed by probe name; insertion order is kept, so writeProbes emits them
     * in the order they were first added.
     */
    private Map probes = new LinkedHashMap();
    private CustomProbeSet customProbes;
    private ViewFilters extraSettings;
    /**
     * Exclude selection in an older form; readLegacyExcludes folds its names into filters after a
     * read.
     */
    private FilterSelection legacyExcludes;

    /**
     * Builds every sub-setting with its own defaults and reads nothing from the option store.
     * Until resetIdFromDefault or readFrom runs, the probe map is empty, so isProbeEnabled is
     * false for every negative id.
     */
    public ProfileConfig() {
        invocationView = new Metric(INVOCATION_VIEW_KEY);
        hotspotsView = new Metric(HOTSPOTS_VIEW_KEY);
        telemetryView = new ProbeTelemetryView();
        samplingView = new SamplingView();
        lockView = new LockView();
        methodsView = new MethodsView();
        threadsView = new ThreadsView();
        monitorView = new MonitorView();
        allocationView = new AllocationView();
        classesView = new ClassesView();
        trackingView = new TrackingView();
        allocationsMonitor = new MonitorTrackView(ALLOCATIONS_MONITOR_KEY);
        snapshotView = new ViewBase();
        snapshotOptionsView = new SnapshotView();
        heapWalkerClassesView = new HeapClassesView(HEAP_WALKER_CLASSES_VIEW_KEY);
        heapWalkerAllocationsView = new MonitorTrackView(HEAP_WALKER_ALLOCATIONS_VIEW_KEY);
        referencesView = new ReferencesView();
        throughputView = new ThroughputView();
        heapWalkerChronoView = new GraphView(HEAP_WALKER_CHRONO_VIEW_KEY);
        customView = new CustomView();
        classTrackerConfig = new com.zendeno.session.config.CustomView();
        probeTracker = new StatisticsView(PROBE_TRACKER_KEY);
        probeTelemetries = new StatisticsView(PROBE_TELEMETRIES_KEY);
        probeTimeLine = new TimelineView(PROBE_TIMELINE_KEY);
        probeHotspots = new Metric(PROBE_HOTSPOTS_KEY);
        objectStatistics = new StatisticsView(OBJECT_STATISTICS_KEY);
        classStatistics = new StatisticsView(CLASS_STATISTICS_KEY);
        recordedThroughput = new GraphView(RECORDED_THROUGHPUT_KEY);
        heapStatistics = new StatisticsView(HEAP_STATISTICS_KEY);
        threadsStatistics = new StatisticsView(THREADS_STATISTICS_KEY);
        gcActivity = new StatisticsView(GC_ACTIVITY_KEY);
        cpuLoad = new StatisticsView(CPU_LOAD_KEY);
        filters = new FilterRoot();
        exceptionalMethods = new MethodList();
        ignoredMethods = new MethodList();
        triggers = new PrintMessageSettings();
        customProbes = new CustomProbeSet();
        extraSettings = new ViewFilters();
        legacyExcludes = new FilterSelection();
    }

    @Override
    public void resetIdFromDefault() {
        // selectDefaultTemplate copies the template into this object before triggers, probes and
        // custom probes are applied, so those three are set from the option store after the
        // template copy.
        super.resetIdFromDefault();

        applyFilterConfig();
        clearExceptionalMethods();
        resetIgnoredMethods();
        selectDefaultTemplate();
        applyTriggerConfig();
        resetProbes();
        applyCustomProbes();
    }

    private void applyFilterConfig() {
        GeneralSettings settings = ConfigStore.getInstance().getOptionsStore();
        // Uses the option store's default filter template when one exists; otherwise the filters
        // are rebuilt from the default-excludes file.
        FilterSet template = settings.findFilterTemplate(settings.getDefaultFilterTemplateId());

        if (template != null)
            template.copyInto(filters);
        else
            resetDefaultExcludes();
    }

    public void clearExceptionalMethods() {
        exceptionalMethods.getMethods().clear();
    }

    public void resetIgnoredMethods() {
        List methods = ignoredMethods.getMethods();
        methods.clear();
        // Afterwards the list holds a single entry: every method ("*") of the Groovy CallSite
        // class, with an empty third argument.
        methods.add(new MethodRef("org.codehaus.groovy.runtime.callsite.CallSite", "*", ""));
    }

    public void resetDefaultExcludes() {
        // Existing entries are dropped first, so repeated calls do not stack duplicate exclude
        // groups.
        filters.getEntries().clear();
        loadDefaultExcludes();
        // Skips adding filters when the cache is still null after the load attempt.
        if (defaultExcludes == null)
            return;

        // An empty file adds no group, because addDefaultExcludes returns early on a list of size
        // 0.
        addDefaultExcludes(defaultExcludes);
    }

    private void selectDefaultTemplate() {
        ConfigStore store = ConfigStore.getInstance();

        // A system template is never used as the default; the first listed template is taken
        // instead, if the list has any.
        DescribedItem template = store.findTemplate(store.getOptionsStore().getDefaultProfilingSettingsTemplateId());
        if (template != null && template.isSystem())
            template = null;

        if (template == null) {
            List templates = store.getTemplates();

            if (templates.size() > 0)
                template = (DescribedItem)templates.get(0);
        }

        if (template != null) {
            // templateId and askForTemplate change only when a template was found; with none, both
            // keep their current values.
            this.templateId = template.getId();
            askForTemplate = true;
            template.copyTo(this);
        }
    }

    private void applyTriggerConfig() {
        GeneralSettings settings = ConfigStore.getInstance().getOptionsStore();
        TriggerSet template = settings.findTriggerSet(settings.getDefaultTriggerSetId());

        // With no default trigger set, the session's trigger list is cleared and it starts with no
        // triggers.
        if (template != null) {
            // copied through XML, so the session gets its own trigger instances
            TriggerSet copy = new TriggerSet();
            copy.loadFromXml(template.toXmlString());
            triggers.setEntries(copy.getEntries());
        }
        else
            triggers.getEntries().clear();
    }

    private void applyCustomProbes() {
        GeneralSettings settings = ConfigStore.getInstance().getOptionsStore();
        ProbeProvider template = settings.findCustomProbeSet(settings.getDefaultCustomProbeSetId());

        // With no default custom probe set, the session's custom probe entries are cleared.
        if (template != null)
            template.copyInto(customProbes);
        else
            customProbes.getEntries().clear();
    }

    private void addDefaultExcludes(List list) {
        // An empty list adds nothing, so no empty "Default excludes" group appears in the filters.
        if (list.size() == 0)
            return;

        FilterGroup group = toExcludeConfig(list);
        filters.getEntries().add(group);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public boolean isAskForTemplate() {
        return askForTemplate;
    }

    public void setAskForTemplate(boolean askForTemplate) {
        this.askForTemplate = askForTemplate;
    }

    public boolean isAutoUpdateAllocationViews() {
        return autoUpdateAllocationViews;
    }

    public void setAutoUpdateAllocationViews(boolean autoUpdateAllocationViews) {
        this.autoUpdateAllocationViews = autoUpdateAllocationViews;
    }

    public String getJdkName() {
        return jdkName;
    }

    public String getJdkId() {
        return jdkId;
    }

    /**
     * Only the name and id strings are stored, not the JdkConfig itself; jdk must be non-null.
     */
    public void setJdk(JdkConfig jdk) {
        this.jdkName = jdk.getName();
        this.jdkId = jdk.getId();
    }

    public JdkSource getJdkMode() {
        return jdkMode;
    }

    public void setJdkMode(JdkSource jdkMode) {
        this.jdkMode = jdkMode;
    }

    public JdkMode getCompilationMode() {
        return compilationMode;
    }

    public void setCompilationMode(JdkMode mode) {
        this.compilationMode = mode;
    }

    public JdkVersion getCompilationTarget() {
        return compilationTarget;
    }

    public void setCompilationTarget(JdkVersion version) {
        this.compilationTarget = version;
    }

    public String getRecordingProfileId() {
        return recordingProfileId;
    }

    public void setRecordingProfileId(String recordingProfileId) {
        this.recordingProfileId = recordingProfileId;
    }

    public boolean isCpuRecording() {
        // True when the selected recording profile's action keys include "cpu"; isAllocRecording
        // checks "alloc" the same way.
        return hasFeature("cpu");
    }

    public boolean isAllocRecording() {
        return hasFeature("alloc");
    }

    public boolean hasFeature(String feature) {
        // The recording profile is looked up again on every call, so a changed profile in the
        // option store shows up at once.
        return supports(feature, ConfigStore.getInstance().getOptionsStore().findRecordingProfile(recordingProfileId));
    }

    protected boolean supports(String feature, FeatureSet info) {
        // A missing recording profile means no feature is supported.
        if (info == null)
            return false;

        return info.containsActionKey(feature);
    }

    public DescribedItem getTemplate() {
        // An empty id returns null without a lookup; otherwise the store lookup itself may return
        // null, as the null check in selectDefaultTemplate allows.
        if (templateId.length() == 0)
            return null;

        return ConfigStore.getInstance().findTemplate(templateId);
    }

    public FilterRoot getFilters() {
        return filters;
    }

    public MethodList getExceptionalMethods() {
        return exceptionalMethods;
    }

    public MethodList getIgnoredMethods() {
        return ignoredMethods;
    }

    public PrintMessageSettings getTriggers() {
        return triggers;
    }

    /**
     * Non-negative probe ids are always enabled.
     */
    public boolean isProbeEnabled(int id) {
        // Only negative ids are looked up, by the name AgentConfig derives from the id; an id with
        // no map entry counts as disabled.
        if (id >= 0)
            return true;

        ProbeConfig config = (ProbeConfig)probes.get(AgentConfig.probeNameForId(id));
        return config != null && config.isEnabled();
    }

    public void setProbeEnabled(int id, boolean enabled) {
        String key = AgentConfig.probeNameForId(id);
        ProbeConfig config = (ProbeConfig)probes.get(key);

        // The first call for an id creates its config; later calls change the existing one, and
        // putting it back under the same key leaves its position in the map unchanged.
        if (config == null)
            config = new ProbeConfig(key, enabled);
        else
            config.setEnabled(enabled);

        probes.put(key, config);
    }

    public void putProbe(ProbeConfig config) {
        // Replaces any config stored under the same name; an existing key keeps its place in the
        // insertion order.
        probes.put(config.getName(), config);
    }

    public ProbeConfig getProbeConfig(String key) {
        return (ProbeConfig)probes.get(key);
    }

    public Map getProbes2() {
        // Returns the live map, so changes made through it affect isProbeEnabled, writeProbes and
        // copyTo.
        return probes;
    }

    public void setProbes(Map probeConfigs) {
        // The map is cleared first and then filled with copy() of each given config, keyed by the
        // config's own name rather than the source map's key.
        probes.clear();

        for (Iterator iter = probeConfigs.values().iterator(); iter.hasNext();) {
            ProbeConfig config = (ProbeConfig)iter.next();
            probes.put(config.getName(), config.copy());
        }
    }

    /**
     * Returns the probe for the given key, creating an enabled configuration if requested.
     */
    public Probe2 probeDefinitionFor(String key, boolean create) {
        ProbeConfig config = (ProbeConfig)probes.get(key);

        if (config == null) {
            // Without create, an unknown key returns null and the map is left unchanged.
            if (!create)
                return null;

            // With create, the new config is enabled and stored, so asking for a definition can
            // grow the map as a side effect.
            config = new ProbeConfig(key, true);
            probes.put(key, config);
        }

        return config.getProbeDefinition();
    }

    public CustomProbeSet getCustomProbes() {
        return customProbes;
    }

    /**
     * Returns the configuration options of the TrackingInterceptor.
     */
    public EnumSet getTrackingOptions() {
        // Looks up without creating, so reading the options never adds a probe config.
        Probe2 probe = probeDefinitionFor("builtin.TrackingInterceptor", false);

        if (probe != null) {
            List kindIds = new ArrayList();
            // The cast requires that the definition stored for this key be a TrackingSettings;
            // each stored Integer id is turned back into a HandoffKind.
            for (Iterator iter = ((TrackingSettings)probe).getIds().iterator(); iter.hasNext();) {
                Integer id = (Integer)iter.next();
                kindIds.add(HandoffKind.fromId(id.intValue()));
            }

            return HandoffKind.toEnumSet(kindIds);
        }

        // No tracking probe config yet means no options are selected.
        return EnumSet.noneOf(HandoffKind.class);
    }

    /**
     * Sets the configuration options of the TrackingInterceptor.
     */
    public void setTrackingOptions(EnumSet options) {
        // Creates an enabled tracking probe config when none exists, so setting options also turns
        // that probe on.
        TrackingSettings probe = (TrackingSettings)probeDefinitionFor("builtin.TrackingInterceptor", true);

        // Each kind is stored as its numeric id, in the EnumSet's iteration order, which is the
        // enum declaration order.
        List handoffKindIds = new ArrayList(options.size());

        for (Iterator iter = options.iterator(); iter.hasNext();) {
            HandoffKind kind = (HandoffKind)iter.next();
            handoffKindIds.add(Integer.valueOf(kind.getId()));
        }

        // The id list replaces the probe's previous ids as a whole; an empty EnumSet leaves it
        // with no ids.
        probe.setIds(handoffKindIds);
    }

    public void addListener(ItemListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ItemListener listener) {
        listeners.remove(listener);
    }

    public void notifyAdded(String id) {
        // One event object is shared by all listeners. The set is iterated directly, so a callback
        // that adds or removes a listener changes the set while it is being iterated.
        ItemEvent event = new ItemEvent(this, id);

        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            ItemListener listener = (ItemListener)iter.next();
            listener.onItemAdded(event);
        }
    }

    public void notifyRemoved(String id) {
        ItemEvent event = new ItemEvent(this, id);

        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            ItemListener listener = (ItemListener)iter.next();
            listener.onItemRemoved(event);
        }
    }

    public Metric getInvocationView() {
        return invocationView;
    }

    public Metric getHotspotsView() {
        return hotspotsView;
    }

    public ProbeTelemetryView getTelemetryView() {
        return telemetryView;
    }

    public SamplingView getSamplingView() {
        return samplingView;
    }

    public LockView getLockView() {
        return lockView;
    }

    public MethodsView getMethodsView() {
        return methodsView;
    }

    public ThreadsView getThreadsView() {
        return threadsView;
    }

    public MonitorView getMonitorView() {
        return monitorView;
    }

    public AllocationView getAllocationView() {
        return allocationView;
    }

    public ClassesView getClassesView() {
        return classesView;
    }

    public TrackingView getTrackingView() {
        return trackingView;
    }

    public MonitorTrackView getAllocationsMonitor() {
        return allocationsMonitor;
    }

    public ViewBase getSnapshotView() {
        return snapshotView;
    }

    public SnapshotView getSnapshotOptionsView() {
        return snapshotOptionsView;
    }

    public HeapClassesView getHeapWalkerClassesView() {
        return heapWalkerClassesView;
    }

    public MonitorTrackView getHeapWalkerAllocationsView() {
        return heapWalkerAllocationsView;
    }

    public ReferencesView getReferencesView() {
        return referencesView;
    }

    public ThroughputView getThroughputView() {
        return throughputView;
    }

    public GraphView getHeapWalkerChronoView() {
        return heapWalkerChronoView;
    }

    public CustomView getCustomView() {
        return customView;
    }

    /**
     * The class tracker view's settings: tracked classes and packages, object source and liveness.
     */
    public com.zendeno.session.config.CustomView getClassTrackerConfig() {
        return classTrackerConfig;
    }

    public GraphView getGraphView(TelemetryType type) {
        // Maps each telemetry type to its graph settings; the StatisticsView fields can be
        // returned here because StatisticsView is assignable to GraphView.
        switch (type) {
            case OBJECT_STATISTICS:
                return objectStatistics;

            case CLASS_STATISTICS:
                return classStatistics;

            case RECORDED_THROUGHPUT:
                return recordedThroughput;

            case HEAP_STATISTICS:
                return heapStatistics;

            case THREAD_STATISTICS:
                return threadsStatistics;

            case GC_STATISTICS:
                return gcActivity;

            case CPU_LOAD:
                return cpuLoad;
        }

        // Reached for any TelemetryType value without a case above; a null type fails earlier, at
        // the switch, with a NullPointerException.
        throw new AssertionError("Invalid graph view type: " + type);
    }

    public StatisticsView getProbeTracker() {
        return probeTracker;
    }

    public StatisticsView getProbeTelemetries() {
        return probeTelemetries;
    }

    public TimelineView getProbeTimeLine() {
        return probeTimeLine;
    }

    public Metric getProbeHotspots() {
        return probeHotspots;
    }

    public ViewFilters getExtraSettings() {
        return extraSettings;
    }

    @Override
    public void writeTo(Element parent) {
        super.writeTo(parent);

        // Scalar values go first as direct children of parent, each under its key.
        writeString(parent, TEMPLATE_ID_KEY, templateId);
        writeBoolean(parent, ASK_FOR_TEMPLATE_KEY, askForTemplate);
        writeBoolean(parent, AUTO_UPDATE_ALLOCATION_VIEWS_KEY, autoUpdateAllocationViews);
        writeString(parent, JDK_NAME_KEY, jdkName);
        writeString(parent, JDK_ID_KEY, jdkId);
        writeEnum(parent, JDK_MODE_KEY, jdkMode);
        writeEnum(parent, COMPILATION_MODE_KEY, compilationMode);
        writeEnum(parent, COMPILATION_TARGET_KEY, compilationTarget);
        writeString(parent, RECORDING_PROFILE_ID_KEY, recordingProfileId);

        // The write order here matches the read order in readFrom: filters and method lists,
        // triggers, probes, custom probes, then view settings.
        writeFilters(parent);
        writeTriggers(parent);
        writeProbes(parent);
        writeCustomProbes(parent);

        // All view settings are nested under a single viewSettings element, which readFrom treats
        // as optional.
        Element element = new Element(VIEW_SETTINGS_KEY);

        invocationView.writeTo(element);
        hotspotsView.writeTo(element);
        telemetryView.writeTo(element);
        samplingView.writeTo(element);
        lockView.writeTo(element);
        methodsView.writeTo(element);
        monitorView.writeTo(element);
        allocationView.writeTo(element);
        threadsView.writeTo(element);
        classesView.writeTo(element);
        trackingView.writeTo(element);
        allocationsMonitor.writeTo(element);
        snapshotView.writeTo(element);
        snapshotOptionsView.writeTo(element);
        heapWalkerClassesView.writeTo(element);
        heapWalkerAllocationsView.writeTo(element);
        referencesView.writeTo(element);
        throughputView.writeTo(element);
        heapWalkerChronoView.writeTo(element);
        customView.writeTo(element);
        classTrackerConfig.writeTo(element);
        probeTracker.writeTo(element);
        probeTelemetries.writeTo(element);
        probeTimeLine.writeTo(element);
        probeHotspots.writeTo(element);
        objectStatistics.writeTo(element);
        classStatistics.writeTo(element);
        recordedThroughput.writeTo(element);
        heapStatistics.writeTo(element);
        threadsStatistics.writeTo(element);
        gcActivity.writeTo(element);
        cpuLoad.writeTo(element);

        parent.addContent(element);

        // extraSettings writes directly under parent rather than inside viewSettings, and readFrom
        // reads it from the same place.
        extraSettings.writeTo(parent);
    }

    private void writeFilters(Element parent) {
        // Filters, exceptional methods and ignored methods each get their own child element, and
        // readFilters reads each of them independently.
        Element filtersElement = new Element("filters");
        filters.writeTo(filtersElement);
        parent.addContent(filtersElement);

        Element exElement = new Element(EXCEPTIONAL_METHODS_KEY);
        exceptionalMethods.writeTo(exElement);
        parent.addContent(exElement);

        Element igElement = new Element(IGNORED_METHODS_KEY);
        ignoredMethods.writeTo(igElement);
        parent.addContent(igElement);
    }

    private void writeTriggers(Element parent) {
        Element element = new Element("triggers");
        triggers.writeTo(element);
        parent.addContent(element);
    }

    private void writeProbes(Element parent) {
        Element element = new Element("probes");

        for (Iterator iter = probes.values().iterator(); iter.hasNext();) {
            ProbeConfig config = (ProbeConfig)iter.next();
            // Each config writes its own settings into the probes element, in map insertion order.
            config.writeSettings(element);
        }

        parent.addContent(element);
    }

    private void writeCustomProbes(Element parent) {
        Element element = new Element("customProbes");
        customProbes.writeTo(element);
        parent.addContent(element);
    }

    @Override
    public void readFrom(Element parent) {
        super.readFrom(parent);

        // The current field value is passed as the fallback for each key.
        templateId = readString(parent, TEMPLATE_ID_KEY, templateId);
        askForTemplate = readBoolean(parent, ASK_FOR_TEMPLATE_KEY, askForTemplate);
        autoUpdateAllocationViews = readBoolean(parent, AUTO_UPDATE_ALLOCATION_VIEWS_KEY, autoUpdateAllocationViews);
        jdkName = readString(parent, JDK_NAME_KEY, jdkName);
        jdkId = readString(parent, JDK_ID_KEY, jdkId);
        // The casts are needed because readEnum returns a general type; the current value is
        // passed so the result matches the field's enum type.
        jdkMode = (JdkSource)readEnum(parent, JDK_MODE_KEY, jdkMode);
        compilationMode = (JdkMode)readEnum(parent, COMPILATION_MODE_KEY, compilationMode);
        compilationTarget = (JdkVersion)readEnum(parent, COMPILATION_TARGET_KEY, compilationTarget);
        recordingProfileId = readString(parent, RECORDING_PROFILE_ID_KEY, recordingProfileId);

        // readProbes always rebuilds the probe map, while the other three readers keep their
        // current contents when their element is missing.
        readFilters(parent);
        readTriggers(parent);
        readProbes(parent);
        readCustomProbes(parent);

        Element element = parent.getChild(VIEW_SETTINGS_KEY);

        // Without a viewSettings element, every view keeps its current settings.
        if (element != null) {
            invocationView.readFrom(element);
            hotspotsView.readFrom(element);
            telemetryView.readFrom(element);
            samplingView.readFrom(element);
            lockView.readFrom(element);
            methodsView.readFrom(element);
            monitorView.readFrom(element);
            allocationView.readFrom(element);
            threadsView.readFrom(element);
            classesView.readFrom(element);
            trackingView.readFrom(element);
            allocationsMonitor.readFrom(element);
            snapshotView.readFrom(element);
            snapshotOptionsView.readFrom(element);
            heapWalkerClassesView.readFrom(element);
            heapWalkerAllocationsView.readFrom(element);
            referencesView.readFrom(element);
            throughputView.readFrom(element);
            heapWalkerChronoView.readFrom(element);
            customView.readFrom(element);
            classTrackerConfig.readFrom(element);
            probeTracker.readFrom(element);
            probeTelemetries.readFrom(element);
            probeTimeLine.readFrom(element);
            probeHotspots.readFrom(element);
            objectStatistics.readFrom(element);
            classStatistics.readFrom(element);
            recordedThroughput.readFrom(element);
            heapStatistics.readFrom(element);
            threadsStatistics.readFrom(element);
            gcActivity.readFrom(element);
            cpuLoad.readFrom(element);
        }

        extraSettings.readFrom(parent);
        // Runs last, after readFilters, so names converted from the legacy selection are appended
        // to whatever filters were just loaded.
        readLegacyExcludes(parent);
    }

    private void readLegacyExcludes(Element parent) {
        legacyExcludes.load(parent);
        if (legacyExcludes.isActive()) {
            // In inclusive mode each name becomes its own INCLUSIVE filter entry; otherwise the
            // names are grouped into one exclusive "Default excludes" group, and an empty list
            // adds nothing.
            if (legacyExcludes.isInclusiveMode()) {
                for (Iterator iterator = legacyExcludes.getFilterNames().iterator(); iterator.hasNext();) {
                    String exclude = (String)iterator.next();
                    FilterConfig filter = new FilterConfig();
                    filter.setName(exclude);
                    filter.setType(FilterType.INCLUSIVE);
                    this.filters.getEntries().add(filter);
                }
            }
            else {
                addDefaultExcludes(legacyExcludes.getFilterNames());
            }
            // The selection is disabled once its names have been moved into filters.
            legacyExcludes.disable();
        }
    }

    private void readFilters(Element parent) {
        Element filtersContent = parent.getChild("filters");
        // A missing child keeps that part unchanged; the three parts are read independently of one
        // another.
        if (filtersContent != null)
            filters.readFrom(filtersContent);

        Element exContent = parent.getChild(EXCEPTIONAL_METHODS_KEY);
        if (exContent != null)
            exceptionalMethods.readFrom(exContent);

        Element igContent = parent.getChild(IGNORED_METHODS_KEY);
        if (igContent != null)
            ignoredMethods.readFrom(igContent);
    }

    private void readTriggers(Element parent) {
        Element element = parent.getChild("triggers");
        // Without a triggers element the current triggers are kept.
        if (element == null)
            return;

        triggers.readFrom(element);
    }

    private void readProbes(Element parent) {
        // The map is cleared and refilled with the defaults before reading, so probes absent from
        // the XML come back enabled, and a saved probe whose name matches a default key replaces
        // that default.
        probes.clear();
        resetProbes();

        Element element = parent.getChild("probes");
        if (element == null)
            return;

        List children = element.getChildren("probe");

        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Element child = (Element)iter.next();
            ProbeConfig config = new ProbeConfig();
            config.readSettings(child);

            // Probes whose name is blank after trimming are skipped, so a name of "  " is never
            // stored.
            if (config.getName().trim().length() > 0)
                putProbe(config);
        }
    }

    private void resetProbes() {
        // Enables the id of every ProbeType value, then id -9 as well; each goes through
        // setProbeEnabled, so it is stored under the name AgentConfig gives that id.
        ProbeType[] types = ProbeType.values();

        for (int i = 0; i < types.length; i++) {
            ProbeType type = types[i];
            setProbeEnabled(type.getId(), true);
        }
        setProbeEnabled(-9, true);
    }

    private void readCustomProbes(Element parent) {
        Element element = parent.getChild("customProbes");
        if (element == null)
            return;

        customProbes.readFrom(element);
    }

    @Override
    public void copyTo(SessionConfig target) {
        super.copyTo(target);

        // For a SessionConfig that is not a ProfileConfig, only the superclass state is copied.
        if (target instanceof ProfileConfig) {
            ProfileConfig profileConfig = (ProfileConfig)target;

            profileConfig.setRecordingProfileId(recordingProfileId);
            profileConfig.setEnableTriggersOnStartup(isEnableTriggersOnStartup());

            // These fields are strings, enums and booleans, so direct assignment leaves the target
            // sharing no mutable state through them.
            profileConfig.templateId = templateId;
            profileConfig.autoUpdateAllocationViews = autoUpdateAllocationViews;
            profileConfig.jdkName = jdkName;
            profileConfig.jdkId = jdkId;
            profileConfig.jdkMode = jdkMode;
            profileConfig.compilationMode = compilationMode;
            profileConfig.compilationTarget = compilationTarget;
            profileConfig.recordingProfileId = recordingProfileId;

            // Sub-settings go through copyItem's XML round trip, probes through setProbes, which
            // stores copy() of each, and extraSettings through its own copyTo.
            copySettingsTo(profileConfig);
            copyItem(filters, profileConfig.getFilters());
            copyItem(triggers, profileConfig.getTriggers());
            profileConfig.setProbes(probes);
            copyItem(customProbes, profileConfig.getCustomProbes());
            extraSettings.copyTo(profileConfig.extraSettings);
        }
    }

    @Override
    public boolean matchesConfig(Object config) {
        // Anything that is not a ProfileConfig never matches.
        if (!(config instanceof ProfileConfig))
            return false;

        ProfileConfig externalConfig = (ProfileConfig)config;

        // Evaluates in short-circuit order: the superclass check, then each list equality followed
        // by its isSettingEnabled flag. The flags are read from this configuration, and only
        // filters, exceptional methods and ignored methods are compared here.
        return super.matchesConfig(config) && filters.getEntries().equals(externalConfig.getFilters().getEntries())
                && isSettingEnabled("filtersConfig")
                && exceptionalMethods.getMethods().equals(externalConfig.getExceptionalMethods().getMethods())
                && isSettingEnabled("exceptionalMethodsConfig")
                && ignoredMethods.getMethods().equals(externalConfig.getIgnoredMethods().getMethods())
                && isSettingEnabled("ignoredMethodsConfig");
    }

    @Override
    protected void logDifferences(SessionConfig config) {
        super.logDifferences(config);

        // The cast requires config to be a ProfileConfig; any other SessionConfig throws
        // ClassCastException here.
        ProfileConfig externalConfig = (ProfileConfig)config;

        // Prints both sides to standard error through the toString of the entry lists, probe map
        // and custom probe set.
        System.err.println("filtersConfig: int: " + filters.getEntries() + " ext: " + externalConfig.getFilters().getEntries());
        System.err.println("probeConfigs: int: " + probes + " ext: " + externalConfig.probes);
        System.err.println("customProbesConfig: int: " + customProbes + " ext: " + externalConfig.customProbes);
    }

    /**
     * Copies the view settings and method lists of this configuration into the target.
     */
    public void copySettingsTo(ProfileConfig target) {
        // Covers the views and the two method lists; filters, triggers, probes and custom probes
        // are copied separately by copyTo.
        copyItem(invocationView, target.invocationView);
        copyItem(hotspotsView, target.hotspotsView);
        copyItem(telemetryView, target.telemetryView);
        copyItem(samplingView, target.samplingView);
        copyItem(lockView, target.lockView);
        copyItem(methodsView, target.methodsView);
        copyItem(monitorView, target.monitorView);
        copyItem(allocationView, target.allocationView);
        copyItem(threadsView, target.threadsView);
        copyItem(classesView, target.classesView);
        copyItem(trackingView, target.trackingView);
        copyItem(allocationsMonitor, target.allocationsMonitor);
        copyItem(snapshotView, target.snapshotView);
        copyItem(snapshotOptionsView, target.snapshotOptionsView);
        copyItem(heapWalkerClassesView, target.heapWalkerClassesView);
        copyItem(heapWalkerAllocationsView, target.heapWalkerAllocationsView);
        copyItem(referencesView, target.referencesView);
        copyItem(throughputView, target.throughputView);
        copyItem(heapWalkerChronoView, target.heapWalkerChronoView);
        copyItem(customView, target.customView);
        copyItem(classTrackerConfig, target.classTrackerConfig);
        copyItem(probeTracker, target.probeTracker);
        copyItem(probeTelemetries, target.probeTelemetries);
        copyItem(probeTimeLine, target.probeTimeLine);
        copyItem(probeHotspots, target.probeHotspots);
        copyItem(objectStatistics, target.objectStatistics);
        copyItem(classStatistics, target.classStatistics);
        copyItem(recordedThroughput, target.recordedThroughput);
        copyItem(heapStatistics, target.heapStatistics);
        copyItem(threadsStatistics, target.threadsStatistics);
        copyItem(gcActivity, target.gcActivity);
        copyItem(cpuLoad, target.cpuLoad);
        copyItem(exceptionalMethods, target.exceptionalMethods);
        copyItem(ignoredMethods, target.ignoredMethods);
    }

    private void copyItem(SessionConfigBase source, SessionConfigBase target) {
        // The target is loaded from the source's serialized XML string, so it gets its own objects
        // instead of references to the source's.
        target.loadFromXml(source.toXmlString());
    }

}
