/*
 * Holds a profiling project's settings on top of SessionSettings: JDK and compilation choices, a
 * template id, filters, two method selections, triggers, probe configurations keyed by name,
 * custom probes, extensions and many view settings built in the constructor. fillDefaultId seeds
 * these from the global AppSettings held by ConfigManager, or from a default exclude file whose
 * lines are cached in a static list. writeXml and readXml map the same parts to JDOM elements in
 * matching order, and readXml ends by applying names from excludeFileImporter. copyTo and
 * copyViews push state into another ProjectSettings, and registered listeners receive load and
 * unload events.
 */
package com.zendeno.model;

import com.zendeno.agent.probe.Interceptor;
import com.zendeno.agent.probe.interceptor.TrackingInterceptor;
import com.zendeno.agent.util.FileUtil;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.comm.CommTypes.TrackingFlag;
import com.zendeno.core.statistics2.SnapshotSession;
import com.zendeno.filter.FilterConfig;
import com.zendeno.filter.FilterGroup;
import com.zendeno.filter.FilterRootConfig;
import com.zendeno.filter.FilterMode;
import com.zendeno.filter.FilterSelectionReader;
import com.zendeno.filter.FilterSet;
import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.interception.hook.MethodSignature;
import com.zendeno.launch.JavaVersion;
import com.zendeno.launch.JdkChoice;
import com.zendeno.launch.TargetVersionMode;
import com.zendeno.config.probe.CustomProbeExporter;
import com.zendeno.config.probe.CustomProbeSet;
import com.zendeno.config.probe.ProbeConfig;
import com.zendeno.export.AppSettings;
import com.zendeno.settings.ProbeInfo;
import com.zendeno.trigger.TriggerConfig;
import com.zendeno.trigger.TriggerGroup;
import com.zendeno.view.settings.AllocationHotspotsSettings;
import com.zendeno.view.settings.AllocationsMonitor;
import com.zendeno.view.settings.ChartViewSettings;
import com.zendeno.view.settings.CpuView;
import com.zendeno.view.settings.DisplaySettings;
import com.zendeno.view.settings.ExceptionView;
import com.zendeno.view.settings.GraphSettings;
import com.zendeno.view.settings.HeapWalkerReferencesSettings;
import com.zendeno.view.settings.HistoryViewSettings;
import com.zendeno.view.settings.HotspotsView;
import com.zendeno.view.settings.MeasureViewSettings;
import com.zendeno.view.settings.MethodDistributionSettings;
import com.zendeno.view.settings.MethodGraphSettings;
import com.zendeno.view.settings.MonitorHistorySettings;
import com.zendeno.view.settings.MonitorHistoryTelemetrySettings;
import com.zendeno.view.settings.MonitorView;
import com.zendeno.view.settings.ProbeView;
import com.zendeno.model.view.SampleViewSettings;
import com.zendeno.view.settings.ThreadView;
import com.zendeno.view.settings.ThreadsHistorySettings;
import com.shared.common.io.TempFiles;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class ProjectSettings extends SessionSettings {
	public final static int MAX_DEPTH = 20;
	public final static int DEFAULT_PORT = 8090;

	// defaults
	private static final String DEFAULT_EXCLUDES_FILE = "default_excludes.txt";
	/**
	 * Lines of the default exclude file, shared by every instance; stays null until
	 * loadDefaultExcludes reads the file.
	 */
	private static List<String> defaultExcludes;

	// Template
	private String template = "";
	/**
	 * Set to true when loadTemplateName finds a template; setAskForTemplate and readXml can also
	 * change it.
	 */
	private boolean askForTemplate;
	private boolean autoUpdateAllocationViews = false;

	// JDK
	private String jdkName = "";
	/**
	 * jdkName and jdkId stay empty until applyJdk copies them from a ProbeInfo or readXml restores
	 * them.
	 */
	private String jdkId = "";
	private JdkChoice jdkMode = JdkChoice.DEFAULT;
	private TargetVersionMode compilationMode = TargetVersionMode.AUTO;
	private JavaVersion compilationTarget = JavaVersion.VERSION_1_6;
	/**
	 * An insertion-ordered set, so listeners are called in the order they were added and adding
	 * the same one twice has no effect.
	 */
	private LinkedHashSet<SettingsListener> listeners = new LinkedHashSet<SettingsListener>();

	// view settings
	private HotspotsView invocationView;
	private HotspotsView hotspotsView;

	private ThreadView threadView;
	private MonitorView monitorView;
	private MethodDistributionSettings classView;
	private ThreadsHistorySettings memoryView;
	private MonitorHistorySettings gcView;
	private CpuView cpuView;
	private MonitorHistoryTelemetrySettings leakView;
	private MethodGraphSettings compilerView;
	private ExceptionView exceptionView;
	private AllocationsMonitor allocationsMonitor;
	private AllocationHotspotsSettings timerView;
	private SampleViewSettings sampleView;
	private MeasureViewSettings heapWalkerClassesView;
	private AllocationsMonitor heapWalkerAllocationsView;
	private DisplaySettings heapWalkerView;
	private HeapWalkerReferencesSettings threadMonitorView;
	private ChartViewSettings heapWalkerChronoView;

	private ProbeView probeView;
	private GraphSettings probeTracker;
	private ChartViewSettings probeTelemetries;
	private HistoryViewSettings probeTimeLine;
	private HotspotsView probeHotspots;

	private GraphSettings objectStatistics;
	private GraphSettings classStatistics;
	private ChartViewSettings recordedThroughput;
	private GraphSettings heapStatistics;
	private GraphSettings threadsStatistics;
	private GraphSettings gcActivity;
	private GraphSettings cpuLoad;

	/**
	 * Top-level filter list. attachFilters and readFileExcludes add to it, and
	 * resetDefaultExcludes clears it first.
	 */
	private FilterRootConfig filters;
	private MethodSelection exceptionalMethods;
	private MethodSelection ignoredMethods;
	private TriggerConfig triggers;
	/**
	 * Keyed by probe name. LinkedHashMap keeps insertion order, which writeProbes follows, and a
	 * put on an existing key keeps that key's position.
	 */
	private Map<String, ProbeConfig> probeConfigs = new LinkedHashMap<String, ProbeConfig>();
	private CustomProbeExporter customProbes;
	private ExtensionSettings extensions;

	/**
	 * Parsed against the element at the end of readXml; see readFileExcludes for how its names
	 * become filters.
	 */
	private FilterSelectionReader excludeFileImporter;

	/**
	 * Each call builds a new FilterGroup from the cached lines, so changing the returned group
	 * does not touch the cache; the first call may throw RuntimeException if the file cannot be
	 * read.
	 */
	public static FilterGroup getDefaultExcludes() {
		loadDefaultExcludes();
		return buildExcludeFilter(defaultExcludes);
	}

	/**
	 * Load exclude packages from default_excludes.txt file
	 */
	private static void loadDefaultExcludes() {
		// The file is read only while the cache is null, so later edits to it are not seen for the
		// life of the loaded class.
		if (defaultExcludes == null) {
			defaultExcludes = readExcludeFile(new File(
					ConfigManager.getInstance().getConfigDir(), DEFAULT_EXCLUDES_FILE));
		}
	}

	/**
	 * Turns an IOException into an unchecked RuntimeException whose message carries the file path;
	 * the IOException is not attached as the cause.
	 */
	private static LinkedList<String> readExcludeFile(File file) {
		try {
			return TempFiles.readLines(file);
		} catch (IOException e) {
			throw new RuntimeException("An error occurred while reading\n" + file.toString());
		}
	}

	/**
	 * Each package string is trimmed and becomes one EXCLUSIVE FilterConfig under a single
	 * EXCLUSIVE group named Default excludes. A null list yields an empty group. Example:
	 * ["java.", " sun. "] gives two children, named java. and sun. .
	 */
	private static FilterGroup buildExcludeFilter(List<String> excludePackages) {
		List<FilterConfig> filters = new ArrayList<FilterConfig>();
		if (excludePackages!=null){
		for (String pkg : excludePackages) {
				FilterConfig filter = new FilterConfig();
				filter.setName(pkg.trim());
				filter.setType(FilterMode.EXCLUSIVE);
				filters.add(filter);
			}
		}
		FilterGroup allExcludes = new FilterGroup();
		allExcludes.setType(FilterMode.EXCLUSIVE);
		allExcludes.setName("Default excludes");
		allExcludes.setChildren(filters);

		return allExcludes;
	}

	/**
	 * Creates every view setting, method selection and config object up front, so none of the
	 * getters returns null. Each string passed here equals the serialization constant of the same
	 * name further down.
	 */
	public ProjectSettings() {
		invocationView = new HotspotsView("invocationView");
		hotspotsView = new HotspotsView("hotspotsView");

		threadView = new ThreadView();
		monitorView = new MonitorView();
		classView = new MethodDistributionSettings();
		memoryView = new ThreadsHistorySettings();
		gcView = new MonitorHistorySettings();
		cpuView = new CpuView();
		leakView = new MonitorHistoryTelemetrySettings();
		compilerView = new MethodGraphSettings();
		exceptionView = new ExceptionView();
		allocationsMonitor = new AllocationsMonitor("allocationsMonitor");
		timerView = new AllocationHotspotsSettings();
		sampleView = new SampleViewSettings();
		heapWalkerClassesView = new MeasureViewSettings("heapWalkerClassesView");
		heapWalkerAllocationsView = new AllocationsMonitor("heapWalkerAllocationsView");
		heapWalkerView = new DisplaySettings();
		threadMonitorView = new HeapWalkerReferencesSettings();
		heapWalkerChronoView = new ChartViewSettings("heapWalkerChronoView");

		probeView = new ProbeView();
		probeTracker = new GraphSettings("probeTracker");
		probeTelemetries = new ChartViewSettings("probeTelemetries");
		probeTimeLine = new HistoryViewSettings("probeTimeLine");
		probeHotspots = new HotspotsView("probeHotspots");

		objectStatistics = new GraphSettings("objectStatistics");
		classStatistics = new GraphSettings("classStatistics");
		recordedThroughput = new ChartViewSettings("recordedThroughput");
		heapStatistics = new GraphSettings("heapStatistics");
		threadsStatistics = new GraphSettings("threadsStatistics");
		gcActivity = new GraphSettings("gcActivity");
		cpuLoad = new GraphSettings("cpuLoad");

		filters = new FilterRootConfig();
		exceptionalMethods = new MethodSelection();
		ignoredMethods = new MethodSelection();
		triggers = new TriggerConfig();
		customProbes = new CustomProbeExporter();
		extensions = new ExtensionSettings();
		excludeFileImporter = new FilterSelectionReader();
	}

	/**
	 * After super runs, the order is: filters, the two method lists, the template (whose copyTo
	 * receives this object), then triggers. resetProbes runs after the template step, so every
	 * ProbeType code and code -9 end up enabled whatever was set before it. Custom probes are
	 * applied last.
	 */
	@Override
	public void fillDefaultId() {
		super.fillDefaultId();
		attachFilters();
		resetExceptionalMethods();
		resetIgnoredMethods();
		loadTemplateName();
		applyTriggers();
		resetProbes();
		applyCustomProbes();
	}

	/**
	 * When the global default filter template exists, it is added to the current filters without
	 * clearing them. Only the fallback path clears the list, and then loads the default excludes.
	 */
	private void attachFilters() {
		ConfigManager cache = ConfigManager.getInstance();
		AppSettings settings = cache.getGlobalSettings();
		FilterSet filterTemplate = settings.findFilterTemplate(settings.getDefaultFilterTemplateId());

		if (filterTemplate != null) {
			filterTemplate.addTo(filters);
		} else {
			resetDefaultExcludes();
		}
	}

	/**
	 * Public, so the same one-entry default can be restored outside fillDefaultId. Any signatures
	 * added earlier are dropped.
	 */
	public void resetExceptionalMethods() {
		List<MethodSignature> methods = exceptionalMethods.getMethods();
		methods.clear();
		methods.add(new MethodSignature("java.awt.event.InvocationEvent", "dispatch", "()V"));
	}

	/**
	 * Same pattern as resetExceptionalMethods: one entry, with a wildcard method name and an empty
	 * descriptor for the given class.
	 */
	public void resetIgnoredMethods() {
		List<MethodSignature> methods = ignoredMethods.getMethods();
		methods.clear();
		methods.add(new MethodSignature("org.codehaus.groovy.runtime.callsite.CallSite", "*", ""));
	}

	/**
	 * Drops every top-level filter, including ones a template added, then adds the file's lines as
	 * one group. An empty file leaves the list empty, because addExcludes skips empty input.
	 */
	public void resetDefaultExcludes() {
		filters.getFilters().clear();
		loadDefaultExcludes();

		if (defaultExcludes == null) {
			return;
		}

		addExcludes(defaultExcludes);
	}

	/**
	 * Picks the global default profiling template by id. Failing that, it takes the first known
	 * template. Failing that too, nothing changes.
	 */
	private void loadTemplateName() {
		ConfigManager cache = ConfigManager.getInstance();
		AppSettings settings = cache.getGlobalSettings();
		ProfilingTemplate profilingTemplate = cache.findTemplateById(settings
				.getDefaultProfilingSettingsTemplateId());
		if (profilingTemplate != null) {
			// An invalid default template is treated like a missing one, so the first-template
			// fallback below runs.
			if (profilingTemplate.isInvalid()) {
				profilingTemplate = null;
			}
		}
		if (profilingTemplate == null) {
			List<ProfilingTemplate> templates = cache.getTemplates();
			// With no templates at all, template keeps its current value and askForTemplate is not
			// touched.
			if (templates.size() > 0) {
				profilingTemplate = templates.get(0);
			}
		}
		if (profilingTemplate != null) {
			template = profilingTemplate.getId();
			askForTemplate = true;
			// The id and askForTemplate are set before copyTo, so whatever the template's copyTo
			// writes onto this object comes last.
			profilingTemplate.copyTo(this);
		}
	}

	/**
	 * Applies the global default trigger set if one exists; otherwise it empties the trigger list,
	 * so no earlier trigger remains.
	 */
	private void applyTriggers() {
		AppSettings settings = ConfigManager.getInstance().getGlobalSettings();
		TriggerGroup customProbeSet = settings.findTriggerSet(settings.getDefaultTriggerSetId());

		if (customProbeSet != null) {
			customProbeSet.applyTemplate(triggers);
		} else {
			triggers.getCustomProbes().clear();
		}
	}

	/**
	 * Same pattern as applyTriggers: the default custom probe set is applied if found, and the
	 * custom probe list is emptied otherwise.
	 */
	private void applyCustomProbes() {
		ConfigManager cache = ConfigManager.getInstance();
		AppSettings settings = cache.getGlobalSettings();
		CustomProbeSet customProbeSet = settings.findScriptProbeSet(settings
				.getDefaultCustomProbeSetId());
		if (customProbeSet != null) {
			customProbeSet.applyTo(customProbes);
		} else {
			customProbes.getCustomProbes().clear();
		}
	}

	/**
	 * Empty input adds no group, so no empty Default excludes group appears. The group carries
	 * that name even when the names come from readFileExcludes.
	 */
	private void addExcludes(List<String> excludePackages) {
		if (excludePackages.size() == 0) {
			return;
		}

		FilterGroup defaultExcludeFilter = buildExcludeFilter(excludePackages);
		filters.getFilters().add(defaultExcludeFilter);
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		com.zendeno.model.ProjectSettings.this.template = template;
	}

	public boolean isAskForTemplate() {
		return askForTemplate;
	}

	public void setAskForTemplate(boolean askForTemplate) {
		com.zendeno.model.ProjectSettings.this.askForTemplate = askForTemplate;
	}

	public boolean isAutoUpdateAllocationViews() {
		return autoUpdateAllocationViews;
	}

	public void setAutoUpdateAllocationViews(boolean autoUpdateAllocationViews) {
		com.zendeno.model.ProjectSettings.this.autoUpdateAllocationViews = autoUpdateAllocationViews;
	}

	public String getJdkName() {
		return jdkName;
	}

	public String getJdkId() {
		return jdkId;
	}

	public void applyJdk(ProbeInfo probeInfo) {
		jdkName = probeInfo.getName();
		jdkId = probeInfo.getId();
	}

	public JdkChoice getJdkMode() {
		return jdkMode;
	}

	public void setJdkMode(JdkChoice jdkMode) {
		com.zendeno.model.ProjectSettings.this.jdkMode = jdkMode;
	}

	public TargetVersionMode getCompilationMode() {
		return compilationMode;
	}

	public void setCompilationMode(TargetVersionMode compilationMode) {
		com.zendeno.model.ProjectSettings.this.compilationMode = compilationMode;
	}

	public JavaVersion getCompilationTarget() {
		return compilationTarget;
	}

	public void setCompilationTarget(JavaVersion compilationTarget) {
		com.zendeno.model.ProjectSettings.this.compilationTarget = compilationTarget;
	}

	/**
	 * An empty id means no template is chosen: it returns null without asking ConfigManager. A set
	 * id is resolved on every call.
	 */
	public ProfilingTemplate findTemplate() {
		if (template.length() == 0) {
			return null;
		}
		return ConfigManager.getInstance().findTemplateById(template);
	}

	public FilterRootConfig getFilters() {
		return filters;
	}

	public MethodSelection getExceptionalMethods() {
		return exceptionalMethods;
	}

	public MethodSelection getIgnoredMethods() {
		return ignoredMethods;
	}

	public TriggerConfig getTriggers() {
		return triggers;
	}

	/**
	 * Non-negative codes always count as enabled. Only negative codes are looked up, under the key
	 * FileUtil.probeIdToKey builds, and a missing entry counts as disabled. After resetProbes,
	 * isProbeEnabled(-9) returns true.
	 */
	public boolean isProbeEnabled(int type) {
		if (type >= 0) {
			return true;
		}
		ProbeConfig config = probeConfigs.get(FileUtil.probeIdToKey(type));
		return config != null && config.isEnabled();
	}

	/**
	 * Creates the entry when it is missing, or flips the existing one. Putting an existing key
	 * back keeps its position in the map.
	 */
	public void setProbeEnabled(int type, boolean selected) {
		String name = FileUtil.probeIdToKey(type);
		ProbeConfig config = probeConfigs.get(name);
		if (config == null) {
			config = new ProbeConfig(name, selected);
		} else {
			config.setEnabled(selected);
		}
		probeConfigs.put(name, config);
	}

	/**
	 * Keyed by the config's own name, so any entry with the same name is replaced.
	 */
	public void addProbe(ProbeConfig config) {
		probeConfigs.put(config.getName(), config);
	}

	public ProbeConfig getProbe(String name) {
		return probeConfigs.get(name);
	}

	public Map<String, ProbeConfig> getProbes() {
		return probeConfigs;
	}

	/**
	 * Stores a clone of each given config under its own name rather than its map key, and the
	 * later config wins on equal names. Passing this object's own map leaves it empty, because the
	 * map is cleared before the loop.
	 */
	public void setProbes(Map<String, ProbeConfig> probes) {
		probeConfigs.clear();
		for (ProbeConfig probe : probes.values()) {
			probeConfigs.put(probe.getName(), probe.clone());
		}
	}

	/**
	 * With create false, a missing probe gives null. With create true, a new enabled ProbeConfig
	 * is stored first and its configuration is returned.
	 */
	public Interceptor getOrCreateProbe(String name, boolean create) {
		ProbeConfig config = probeConfigs.get(name);
		if (config == null) {
			if (!create) {
				return null;
			}
			config = new ProbeConfig(name, true);
			probeConfigs.put(name, config);
		}
		return config.getConfiguration();
	}

	public CustomProbeExporter getCustomProbes() {
		return customProbes;
	}

	/**
	 * Uses create false, so reading flags never adds a map entry; with no probe the result is an
	 * empty set. The configuration is cast to TrackingInterceptor, and each stored int code is
	 * mapped back through TrackingFlag.fromCode.
	 */
	public EnumSet<TrackingFlag> getTrackingFlags() {
		TrackingInterceptor interceptor = (TrackingInterceptor) getOrCreateProbe(
				"builtin.TrackingInterceptor", false);
		if (interceptor != null) {
			List<TrackingFlag> flags = new ArrayList<TrackingFlag>();
			for (Integer flag : interceptor.getFlags()) {
				flags.add(TrackingFlag.fromCode(flag));
			}
			return TrackingFlag.toEnumSet(flags);
		} else {
			return EnumSet.noneOf(TrackingFlag.class);
		}
	}

	/**
	 * Creates the probe, enabled, if it is absent, then replaces its codes with those of the given
	 * set. An empty set stores an empty list.
	 */
	public void setTrackingFlags(EnumSet<TrackingFlag> flagsSet) {
		TrackingInterceptor interceptor = (TrackingInterceptor) getOrCreateProbe(
				"builtin.TrackingInterceptor", true);
		List<Integer> flags = new ArrayList<Integer>(flagsSet.size());
		for (TrackingFlag flag : flagsSet) {
			flags.add(flag.getCode());
		}
		interceptor.setFlags(flags);
	}

	public void addListener(SettingsListener listener) {
		listeners.add(listener);
	}

	public void removeListener(SettingsListener listener) {
		listeners.remove(listener);
	}

	/**
	 * A single event object is built and handed to each listener in turn; notifyUnloaded works the
	 * same way.
	 */
	public void notifyLoaded(String sessionId) {
		SnapshotEvent event = new SnapshotEvent(this, sessionId);
		for (SettingsListener listener : listeners) {
			listener.onLoaded(event);
		}
	}

	public void notifyUnloaded(String id) {
		SnapshotEvent event = new SnapshotEvent(this, id);
		for (SettingsListener listener : listeners) {
			listener.onUnloaded(event);
		}
	}

	public HotspotsView getInvocationView() {
		return invocationView;
	}

	public HotspotsView getHotspotsView() {
		return hotspotsView;
	}

	public ThreadView getThreadView() {
		return threadView;
	}

	public MonitorView getMonitorView() {
		return monitorView;
	}

	public MethodDistributionSettings getClassView() {
		return classView;
	}

	public ThreadsHistorySettings getMemoryView() {
		return memoryView;
	}

	public CpuView getCpuView() {
		return cpuView;
	}

	public MonitorHistorySettings getGcView() {
		return gcView;
	}

	public MonitorHistoryTelemetrySettings getLeakView() {
		return leakView;
	}

	public MethodGraphSettings getCompilerView() {
		return compilerView;
	}

	public ExceptionView getExceptionView() {
		return exceptionView;
	}

	public AllocationsMonitor getAllocationsMonitor() {
		return allocationsMonitor;
	}

	public AllocationHotspotsSettings getTimerView() {
		return timerView;
	}

	public SampleViewSettings getSampleView() {
		return sampleView;
	}

	public MeasureViewSettings getHeapWalkerClassesView() {
		return heapWalkerClassesView;
	}

	public AllocationsMonitor getHeapWalkerAllocationsView() {
		return heapWalkerAllocationsView;
	}

	public DisplaySettings getHeapWalkerView() {
		return heapWalkerView;
	}

	public HeapWalkerReferencesSettings getThreadMonitorView() {
		return threadMonitorView;
	}

	/**
	 * Maps the seven statistics session types to their graph settings; any other value throws
	 * AssertionError. The GraphSettings fields are returned here typed as ChartViewSettings.
	 */
	public ChartViewSettings getGraphView(SnapshotSession type) {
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

		default:
			throw new AssertionError("Invalid graph view type: " + type);
		}
	}

	public ChartViewSettings getHeapWalkerChronoView() {
		return heapWalkerChronoView;
	}

	public ProbeView getProbeView() {
		return probeView;
	}

	public GraphSettings getProbeTracker() {
		return probeTracker;
	}

	public ChartViewSettings getProbeTelemetries() {
		return probeTelemetries;
	}

	public HistoryViewSettings getProbeTimeLine() {
		return probeTimeLine;
	}

	public HotspotsView getProbeHotspots() {
		return probeHotspots;
	}

	public ExtensionSettings getExtensions() {
		return extensions;
	}

	// serialization
	private static final String TEMPLATE_ID = "templateId";
	private static final String ASK_FOR_TEMPLATE = "askForTemplate";
	private static final String AUTO_UPDATE_ALLOCATION_VIEWS = "autoUpdateAllocationViews";

	private static final String JDK_NAME = "jdkName";
	private static final String JDK_ID = "jdkId";
	private static final String JDK_MODE = "jdkMode";
	private static final String COMPILATION_MODE = "compilationMode";
	private static final String COMPILATION_TARGET = "compilationTarget";

	/**
	 * Name of the single container element that holds the views' XML, both when writing and when
	 * reading.
	 */
	private static final String VIEW_SETTINGS = "viewSettings";
	private static final String PROBE_TELEMETRIES = "probeTelemetries";
	private static final String PROBE_TRACKER = "probeTracker";
	private static final String PROBE_TIME_LINE = "probeTimeLine";
	private static final String PROBE_HOTSPOTS = "probeHotspots";
	private static final String OBJECT_STATISTICS = "objectStatistics";
	private static final String CLASS_STATISTICS = "classStatistics";
	private static final String RECORDED_THROUGHPUT = "recordedThroughput";
	private static final String HEAP_STATISTICS = "heapStatistics";
	private static final String THREADS_STATISTICS = "threadsStatistics";
	private static final String GC_ACTIVITY = "gcActivity";
	private static final String CPU_LOAD = "cpuLoad";
	private static final String HEAP_WALKER_ALLOCATIONS_VIEW = "heapWalkerAllocationsView";
	private static final String HEAP_WALKER_CLASSES_VIEW = "heapWalkerClassesView";
	private static final String HEAP_WALKER_CHRONO_VIEW = "heapWalkerChronoView";
	private static final String ALLOCATIONS_MONITOR = "allocationsMonitor";
	private static final String INVOCATION_VIEW = "invocationView";
	private static final String HOTSPOTS_VIEW = "hotspotsView";
	private static final String EXCEPTIONAL_METHODS = "exceptionalMethods";
	private static final String IGNORED_METHODS = "ignoredMethods";

	/**
	 * Order: super, the scalar fields, then filters with both method selections, triggers, probes
	 * and custom probes, then the viewSettings container, and finally extensions. readXml reads in
	 * the same order.
	 */
	@Override
	public void writeXml(Element element) {
		super.writeXml(element);
		writeString(element, TEMPLATE_ID, template);
		writeBoolean(element, ASK_FOR_TEMPLATE, askForTemplate);
		writeBoolean(element, AUTO_UPDATE_ALLOCATION_VIEWS, autoUpdateAllocationViews);
		writeString(element, JDK_NAME, jdkName);
		writeString(element, JDK_ID, jdkId);
		writeEnum(element, JDK_MODE, jdkMode);
		writeEnum(element, COMPILATION_MODE, compilationMode);
		writeEnum(element, COMPILATION_TARGET, compilationTarget);
		writeFilters(element);
		writeTriggers(element);
		writeProbes(element);
		writeCustomProbes(element);

		// Every view writes into one shared viewSettings child rather than straight into element,
		// and readXml looks for that same child.
		Element viewElement = new Element(VIEW_SETTINGS);
		invocationView.writeXml(viewElement);
		hotspotsView.writeXml(viewElement);
		threadView.writeXml(viewElement);
		monitorView.writeXml(viewElement);
		classView.writeXml(viewElement);
		memoryView.writeXml(viewElement);
		cpuView.writeXml(viewElement);
		leakView.writeXml(viewElement);
		gcView.writeXml(viewElement);
		compilerView.writeXml(viewElement);
		exceptionView.writeXml(viewElement);
		allocationsMonitor.writeXml(viewElement);
		timerView.writeXml(viewElement);
		sampleView.writeXml(viewElement);
		heapWalkerClassesView.writeXml(viewElement);
		heapWalkerAllocationsView.writeXml(viewElement);
		heapWalkerView.writeXml(viewElement);
		threadMonitorView.writeXml(viewElement);
		heapWalkerChronoView.writeXml(viewElement);
		probeView.writeXml(viewElement);
		probeTracker.writeXml(viewElement);
		probeTelemetries.writeXml(viewElement);
		probeTimeLine.writeXml(viewElement);
		probeHotspots.writeXml(viewElement);
		objectStatistics.writeXml(viewElement);
		classStatistics.writeXml(viewElement);
		recordedThroughput.writeXml(viewElement);
		heapStatistics.writeXml(viewElement);
		threadsStatistics.writeXml(viewElement);
		gcActivity.writeXml(viewElement);
		cpuLoad.writeXml(viewElement);
		element.addContent(viewElement);

		// Extensions write directly into element, outside viewSettings, matching where readXml
		// reads them.
		extensions.writeXml(element);
	}

	private void writeFilters(Element element) {
		Element filtersElement = new Element("filters");
		filters.writeXml(filtersElement);
		element.addContent(filtersElement);

		Element exceptionalElement = new Element(EXCEPTIONAL_METHODS);
		exceptionalMethods.writeXml(exceptionalElement);
		element.addContent(exceptionalElement);

		Element ignoredElement = new Element(IGNORED_METHODS);
		ignoredMethods.writeXml(ignoredElement);
		element.addContent(ignoredElement);
	}

	private void writeTriggers(Element element) {
		Element triggersElement = new Element("triggers");
		triggers.writeXml(triggersElement);
		element.addContent(triggersElement);
	}

	/**
	 * Written in map insertion order into one probes element. readProbes reads back its children
	 * named probe.
	 */
	private void writeProbes(Element element) {
		Element probesElement = new Element("probes");
		for (ProbeConfig config : probeConfigs.values()) {
			config.writeXml(probesElement);
		}
		element.addContent(probesElement);
	}

	private void writeCustomProbes(Element parent) {
		Element customProbesElement = new Element("customProbes");
		customProbes.writeXml(customProbesElement);
		parent.addContent(customProbesElement);
	}

	/**
	 * Each scalar read uses its current value as the default, so keys missing from element leave
	 * those fields unchanged. readFileExcludes runs last, so imported names are added after the
	 * filters read from XML.
	 */
	@Override
	public void readXml(Element element) {
		super.readXml(element);
		template = readString(element, TEMPLATE_ID, template);
		askForTemplate = readBoolean(element, ASK_FOR_TEMPLATE, askForTemplate);
		autoUpdateAllocationViews = readBoolean(element, AUTO_UPDATE_ALLOCATION_VIEWS,
				autoUpdateAllocationViews);
		jdkName = readString(element, JDK_NAME, jdkName);
		jdkId = readString(element, JDK_ID, jdkId);
		jdkMode = readEnum(element, JDK_MODE, jdkMode);
		compilationMode = readEnum(element, COMPILATION_MODE, compilationMode);
		compilationTarget = readEnum(element, COMPILATION_TARGET, compilationTarget);
		readFilters(element);
		readTriggers(element);
		readProbes(element);
		readCustomProbes(element);

		Element viewElement = element.getChild(VIEW_SETTINGS);
		// Without a viewSettings child, every view keeps its current state.
		if (viewElement != null) {
			invocationView.readXml(viewElement);
			hotspotsView.readXml(viewElement);
			threadView.readXml(viewElement);
			monitorView.readXml(viewElement);
			classView.readXml(viewElement);
			memoryView.readXml(viewElement);
			cpuView.readXml(viewElement);
			leakView.readXml(viewElement);
			gcView.readXml(viewElement);
			compilerView.readXml(viewElement);
			exceptionView.readXml(viewElement);
			allocationsMonitor.readXml(viewElement);
			timerView.readXml(viewElement);
			sampleView.readXml(viewElement);
			heapWalkerClassesView.readXml(viewElement);
			heapWalkerAllocationsView.readXml(viewElement);
			heapWalkerView.readXml(viewElement);
			threadMonitorView.readXml(viewElement);
			heapWalkerChronoView.readXml(viewElement);
			probeView.readXml(viewElement);
			probeTracker.readXml(viewElement);
			probeTelemetries.readXml(viewElement);
			probeTimeLine.readXml(viewElement);
			probeHotspots.readXml(viewElement);
			objectStatistics.readXml(viewElement);
			classStatistics.readXml(viewElement);
			recordedThroughput.readXml(viewElement);
			heapStatistics.readXml(viewElement);
			threadsStatistics.readXml(viewElement);
			gcActivity.readXml(viewElement);
			cpuLoad.readXml(viewElement);
		}

		extensions.readXml(element);

		readFileExcludes(element);
	}

	/**
	 * Names from the importer are only added when it reports itself active. The importer is then
	 * disabled, and this happens only on that active path.
	 */
	private void readFileExcludes(Element element) {
		excludeFileImporter.parse(element);
		if (excludeFileImporter.isActive()) {
			// Inclusive names are added one by one as top-level INCLUSIVE filters, untrimmed.
			// Exclusive names go through addExcludes into one trimmed EXCLUSIVE group. Example:
			// exclusive names a and b give one group, Default excludes, with two children.
			if (excludeFileImporter.isInclusive()) {
				for (String name : excludeFileImporter.getNames()) {
					FilterConfig filter = new FilterConfig();
					filter.setName(name);
					filter.setType(FilterMode.INCLUSIVE);
					filters.getFilters().add(filter);
				}
			} else {
				addExcludes(excludeFileImporter.getNames());
			}
			excludeFileImporter.disable();
		}
	}

	/**
	 * Each of the three children is optional; a missing one leaves its object as it was.
	 */
	private void readFilters(Element element) {
		Element filtersElement = element.getChild("filters");
		if (filtersElement != null) {
			filters.readXml(filtersElement);
		}

		Element exceptionalElement = element.getChild(EXCEPTIONAL_METHODS);
		if (exceptionalElement != null) {
			exceptionalMethods.readXml(exceptionalElement);
		}

		Element ignoredElement = element.getChild(IGNORED_METHODS);
		if (ignoredElement != null) {
			ignoredMethods.readXml(ignoredElement);
		}
	}

	private void readTriggers(Element element) {
		Element triggersElement = element.getChild("triggers");
		if (triggersElement == null) {
			return;
		}
		triggers.readXml(triggersElement);
	}

	/**
	 * Clears the map and re-enables the built-in codes before reading. A file without probes
	 * therefore yields the defaults, and each probe element overrides the default with the same
	 * name.
	 */
	private void readProbes(Element element) {
		probeConfigs.clear();
		resetProbes();

		Element probesElement = element.getChild("probes");
		if (probesElement == null) {
			return;
		}
		for (Object probeObject : probesElement.getChildren("probe")) {
			Element probeElement = (Element) probeObject;
			ProbeConfig config = new ProbeConfig();
			config.readXml(probeElement);
			// Entries whose name is blank after trimming are dropped; kept entries are stored
			// under their untrimmed name.
			if (config.getName().trim().length() > 0) {
				addProbe(config);
			}
		}
	}

	/**
	 * Enables the entry for each ProbeType code plus code -9, creating entries as needed. Other
	 * entries already in the map are left as they are.
	 */
	private void resetProbes() {
		for (ProbeType type : ProbeType.values()) {
			setProbeEnabled(type.getCode(), true);
		}
		setProbeEnabled(-9, true);
	}

	private void readCustomProbes(Element element) {
		Element customsElement = element.getChild("customProbes");
		if (customsElement == null) {
			return;
		}
		customProbes.readXml(customsElement);
	}

	/**
	 * Does anything beyond super only when the target is a ProjectSettings.
	 */
	@Override
	public void copyTo(SessionSettings settings) {
		super.copyTo(settings);
		if (settings instanceof ProjectSettings) {
			ProjectSettings projectSettings = (ProjectSettings) settings;

			// The three startup flags are set again through the target's setters after
			// super.copyTo has run.
			settings.setRecordCPUOnStartup(isRecordCPUOnStartup());
			settings.setRecordAllocOnStartup(isRecordAllocOnStartup());
			settings.setEnableTriggersOnStartup(isEnableTriggersOnStartup());

			// Scalar fields are assigned directly. askForTemplate and the listener set are not
			// among the fields copied.
			projectSettings.template = template;
			projectSettings.autoUpdateAllocationViews = autoUpdateAllocationViews;
			projectSettings.jdkName = jdkName;
			projectSettings.jdkId = jdkId;
			projectSettings.jdkMode = jdkMode;
			projectSettings.compilationMode = compilationMode;

			projectSettings.compilationTarget = compilationTarget;

			copyViews(projectSettings);

			copyView(filters, projectSettings.getFilters());
			copyView(triggers, projectSettings.getTriggers());
			// Probes are cloned into the target through setProbes; filters, triggers and custom
			// probes move through ConfigNode state instead.
			projectSettings.setProbes(probeConfigs);
			copyView(customProbes, projectSettings.getCustomProbes());

			extensions.copyFrom(projectSettings.extensions);
		}
	}

	/**
	 * Beyond super, only the filter list and the two method lists are compared. Each
	 * matchesSetting call runs only when its lists are equal, because && short-circuits.
	 */
	@Override
	public boolean sameSettings(Object obj) {
		if (!(obj instanceof ProjectSettings)) {
			return false;
		}
		ProjectSettings other = (ProjectSettings) obj;
		return (super.sameSettings(obj))
				&& (filters.getFilters().equals(other.getFilters().getFilters()) && matchesSetting("filtersConfig"))
				&& (exceptionalMethods.getMethods().equals(other.getExceptionalMethods().getMethods()) && matchesSetting("exceptionalMethodsConfig"))
				&& (ignoredMethods.getMethods().equals(other.getIgnoredMethods().getMethods()) && matchesSetting("ignoredMethodsConfig"))
		;
	}

	/**
	 * The cast has no type check, so ext must be a ProjectSettings or a ClassCastException
	 * follows. The output goes to standard error.
	 */
	@Override
	protected void printDifferences(SessionSettings ext) {
		super.printDifferences(ext);
		ProjectSettings o = (ProjectSettings) ext;
		System.err.println("filtersConfig: int: " + filters.getFilters() + " ext: "
				+ o.getFilters().getFilters());
		System.err.println("probeConfigs: int: " + probeConfigs + " ext: " + o.probeConfigs);
		System.err.println("customProbesConfig: int: " + customProbes + " ext: " + o.customProbes);
	}

	/**
	 * Transfers the state of the views listed here and of the two method selections. The target's
	 * objects keep their identity; only their state is replaced.
	 */
	public void copyViews(ProjectSettings projectSettings) {
		copyView(invocationView, projectSettings.invocationView);
		copyView(hotspotsView, projectSettings.hotspotsView);
		copyView(threadView, projectSettings.threadView);
		copyView(monitorView, projectSettings.monitorView);
		copyView(classView, projectSettings.classView);
		copyView(memoryView, projectSettings.memoryView);
		copyView(cpuView, projectSettings.cpuView);
		copyView(leakView, projectSettings.leakView);
		copyView(compilerView, projectSettings.compilerView);
		copyView(exceptionView, projectSettings.exceptionView);
		copyView(allocationsMonitor, projectSettings.allocationsMonitor);
		copyView(timerView, projectSettings.timerView);
		copyView(sampleView, projectSettings.sampleView);
		copyView(heapWalkerClassesView, projectSettings.heapWalkerClassesView);
		copyView(heapWalkerAllocationsView, projectSettings.heapWalkerAllocationsView);
		copyView(heapWalkerView, projectSettings.heapWalkerView);
		copyView(threadMonitorView, projectSettings.threadMonitorView);
		copyView(heapWalkerChronoView, projectSettings.heapWalkerChronoView);
		copyView(probeView, projectSettings.probeView);
		copyView(probeTracker, projectSettings.probeTracker);
		copyView(probeTelemetries, projectSettings.probeTelemetries);
		copyView(probeTimeLine, projectSettings.probeTimeLine);
		copyView(probeHotspots, projectSettings.probeHotspots);
		copyView(objectStatistics, projectSettings.objectStatistics);
		copyView(classStatistics, projectSettings.classStatistics);
		copyView(recordedThroughput, projectSettings.recordedThroughput);
		copyView(heapStatistics, projectSettings.heapStatistics);
		copyView(threadsStatistics, projectSettings.threadsStatistics);
		copyView(gcActivity, projectSettings.gcActivity);
		copyView(cpuLoad, projectSettings.cpuLoad);
		copyView(exceptionalMethods, projectSettings.exceptionalMethods);
		copyView(ignoredMethods, projectSettings.ignoredMethods);
	}

	/**
	 * Moves state through getState and setState, so each argument passed here is a ConfigNode.
	 */
	private void copyView(ConfigNode source, ConfigNode target) {
		target.setState(source.getState());
	}
}
