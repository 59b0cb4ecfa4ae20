/*
 * Holds one saved session's settings (id, name and many options) and moves them between fields and
 * a JDOM element. readXml and writeXml, overriding ConfigNode, map each field to a key through
 * inherited helpers and store enums by their numeric id. The element last read or written is
 * cached in sessionElement and served by getElement. sameSettings compares the options of two
 * instances through a per-key hook, while copyFrom and copyTo move options between instances
 * without touching name or id. The shared ConfigManager, fetched once in the constructor, supplies
 * new session ids.
 */
package com.zendeno.model;

import com.A.A.B.chooser.Identified;
import com.A.A.B.chooser.Named;
import com.zendeno.config.ConfigManager;
import com.zendeno.core.comm.command.AllocTreeCollection;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.export.AppSettings;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Named and Identified are satisfied by getName/setName and getId, which expose name and
 * sessionId.
 */
public class SessionSettings extends ConfigNode implements Named, Identified {
	private static final String SAVED_SESSION_CONF_TAG = "savedSessionConf";
	/**
	 * Keys for the persisted options. payloadCap and eventCap have no constants and are written
	 * and read with literal strings. The older keys filteredAnnotations and
	 * samplingAnnotationCallStacks are only ever read, never written.
	 */
	private static final String NAME_KEY = "name";
	private static final String RECORD_CPU_ON_STARTUP_KEY = "recordCPUOnStartup";
	private static final String RECORD_ALLOC_ON_STARTUP_KEY = "recordAllocOnStartup";
	private static final String RECORD_ARRAY_ALLOC_KEY = "recordArrayAlloc";
	private static final String ENABLE_TRIGGERS_ON_STARTUP_KEY = "enableTriggersOnStartup";
	private static final String VM_CANNOT_EXIT_KEY = "vmCannotExit";
	private static final String INSTRUMENTATION_TYPE_KEY = "instrumentationType";
	private static final String SAMPLING_NO_FILTERS_KEY = "samplingNoFilters";
	private static final String LINE_NUMBERS_KEY = "lineNumbers";
	private static final String SAMPLING_FREQUENCY_KEY = "samplingFrequency";
	private static final String TIME_TYPE_KEY = "timeType";
	private static final String DISABLE_CPU_PROFILING_KEY = "disableCPUProfiling";
	private static final String ALLOC_TREE_RECORDING_TYPE_KEY = "allocTreeRecordingType";
	private static final String DISABLE_MONITOR_CONTENTIONS_KEY = "disableMonitorContentions";
	private static final String AUTO_UPDATE_PERIOD_LONG_KEY = "autoUpdatePeriodLong";
	private static final String AUTO_UPDATE_PERIOD_SHORT_KEY = "autoUpdatePeriodShort";
	private static final String ID_KEY = "id";
	private static final String COMPONENT_DETECTION_KEY = "componentDetection";
	private static final String CHRONO_HEAP_KEY = "chronoHeap";
	private static final String FILTERED_PAYLOADS_KEY = "filteredPayloads";
	private static final String ALL_URLS_KEY = "allUrls";
	private static final String SHOW_SYSTEM_THREADS_KEY = "showSystemThreads";
	private static final String LIBRARY_DEBUG_PARAMETERS_KEY = "libraryDebugParameters";
	private static final String UTIL_CONCURRENT_HANDLING_KEY = "utilConcurrentHandling";
	private static final String EXCEPTIONAL_CAP_KEY = "exceptionalCap";
	private static final String EXCEPTIONAL_TIME_TYPE_KEY = "exceptionalTimeType";
	private static final String AUTO_TUNE_INSTRUMENTATION_KEY = "autoTuneInstrumentation";
	private static final String AUTO_TUNE_MIN_PER_MILLE_KEY = "autoTuneMinPerMille";
	private static final String AUTO_TUNE_MAX_AVERAGE_KEY = "autoTuneMaxAverage";
	private static final String SAMPLING_PAYLOAD_CALL_STACKS_KEY = "samplingPayloadCallStacks";

	/**
	 * Serves both as the attribute name that readAllocationFlags looks up on the root and as the
	 * key under which the result is stored in allocationFlags.
	 */
	public static final String DISABLE_ALLOCATIONS_MONITOR = "disableAllocationsMonitor";

	public static final String ENABLE_ALLOC_CLASS_RESOLUTION = "enableAllocClassResolution";

	/**
	 * Both stay null if the shared ConfigManager could not be obtained in the constructor.
	 */
	protected AppSettings config;
	/**
	 * Mints session ids in fillDefaultId, and in readXml when the stored id comes back empty.
	 */
	protected ConfigManager session;
	/**
	 * Element last passed to writeXml or readXml, or built by getElement or resetElement. Setters
	 * do not refresh it, so it can lag behind the fields.
	 */
	private Element sessionElement;

	/**
	 * Stays empty until fillDefaultId, setSessionId or readXml supplies one. readXml treats an
	 * empty id as missing.
	 */
	private String sessionId = "";
	private String name = "";
	private int autoUpdatePeriodLong = 5;
	private int autoUpdatePeriodShort = 2;
	/**
	 * Filled only by readAllocationFlags, keyed by the two public flag constants. An absent key
	 * means the attribute was absent, or for the disable flag, that its value was not exactly
	 * "true".
	 */
	private Map<String, Boolean> allocationFlags;
	private String libraryDebugParameters = "";

	private TimeType timeType = TimeType.ELAPSED;
	/**
	 * Neither threshold is written by writeXml or read by readXml. sameSettings compares them only
	 * while monitor contentions are enabled.
	 */
	private int monitorBlockedThreshold = 1000;
	private int monitorWaitingThreshold = 100000;

	private boolean disableCPUProfiling = false;
	private boolean disableMonitorContentions = false;
	private boolean recordCPUOnStartup = false;
	private boolean recordAllocOnStartup = false;
	private boolean enableTriggersOnStartup = true;

	private RecordingType instrumentationType = RecordingType.SAMPLING;
	private boolean samplingNoFilters = false;
	private boolean lineNumbers = false;
	private boolean samplingPayloadCallStacks = true;
	private boolean vmCannotExit = false;
	private boolean componentDetection = true;
	private boolean chronoHeap = false;
	private boolean filteredPayloads = false;
	private boolean allUrls = false;
	private int payloadCap = 50;
	private int eventCap = 20000;
	private AllocTreeCollection allocTreeRecordingType = AllocTreeCollection.LIVE_ONLY;
	private boolean showSystemThreads = false;
	private boolean utilConcurrentHandling = true;
	/**
	 * Compared and printed under the label callStackSamplingMilliSecs.
	 */
	private int samplingFrequency = 5;
	private int exceptionalCap = 5;
	private int exceptionalTimeType = 4;
	private boolean autoTuneInstrumentation = true;
	private int autoTuneMaxAverage = 100;
	private int autoTuneMinPerMille = 10;
	private boolean recordArrayAlloc = true;

	/**
	 * A failure to reach the shared ConfigManager is swallowed, so instances can be built without
	 * it. session and config are then null, and fillDefaultId will throw.
	 */
	public SessionSettings() {
		try {
			session = ConfigManager.getInstance();
			// If getInstance returns null, this call throws the NullPointerException caught below.
			config = session.getGlobalSettings();
		} catch (NullPointerException e) {
			// the shared instance may not be available
		}

		// Created outside the try, so the map exists even when the ConfigManager lookup fails.
		allocationFlags = new HashMap<String, Boolean>();
	}

	public void fillDefaultId() {
		// Replaces any existing id, including one read from XML. The cached element keeps the old
		// id until it is next written.
		sessionId = session.newSessionId();
	}

	/**
	 * Builds a fresh element from the current fields and discards the cached one. Call this after
	 * setters so that getElement reflects their changes.
	 */
	public void resetElement() {
		sessionElement = null;
		sessionElement = new Element(SAVED_SESSION_CONF_TAG);
		writeXml(sessionElement);
	}

	public Element getElement() {
		// Built lazily on first use only. After that the same element is returned even when fields
		// change, until resetElement, readXml or writeXml replaces it.
		if (sessionElement == null) {
			sessionElement = new Element(SAVED_SESSION_CONF_TAG);
			writeXml(sessionElement);
		}
		return sessionElement;
	}

	/**
	 * Returns the live map, so changes a caller makes show up here and are wiped by the next
	 * readXml.
	 */
	public Map<String, Boolean> getAllocationFlags() {
		return allocationFlags;
	}

	@Override
	public String getId() {
		return sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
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

	public boolean isUtilConcurrentHandling() {
		return utilConcurrentHandling;
	}

	public void setUtilConcurrentHandling(boolean utilConcurrentHandling) {
		this.utilConcurrentHandling = utilConcurrentHandling;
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

	public int getEventCap() {
		return eventCap;
	}

	public void setEventCap(int eventCap) {
		this.eventCap = eventCap;
	}

	public boolean isFilteredPayloads() {
		return filteredPayloads;
	}

	public void setFilteredPayloads(boolean filteredPayloads) {
		this.filteredPayloads = filteredPayloads;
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

	public boolean isRecordAllocOnStartup() {
		return recordAllocOnStartup;
	}

	public void setRecordAllocOnStartup(boolean recordAllocOnStartup) {
		this.recordAllocOnStartup = recordAllocOnStartup;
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

	public int getMonitorBlockedThreshold() {
		return monitorBlockedThreshold;
	}

	public void setMonitorBlockedThreshold(int monitorBlockedThreshold) {
		this.monitorBlockedThreshold = monitorBlockedThreshold;
	}

	public int getMonitorWaitingThreshold() {
		return monitorWaitingThreshold;
	}

	public void setMonitorWaitingThreshold(int monitorWaitingThreshold) {
		this.monitorWaitingThreshold = monitorWaitingThreshold;
	}


	/**
	 * Persisted by writeXml and readXml, but not compared by sameSettings and not carried by
	 * copyFrom or copyTo.
	 */
	public void setRecordCPUOnStartup(boolean value) {
		recordCPUOnStartup = value;
	}

	public boolean isRecordCPUOnStartup() {
		return recordCPUOnStartup;
	}

	public boolean isVmCannotExit() {
		return vmCannotExit;
	}

	public void setVmCannotExit(boolean vmCannotExit) {
		this.vmCannotExit = vmCannotExit;
	}

	public RecordingType getInstrumentationType() {
		return instrumentationType;
	}

	public void setInstrumentationType(RecordingType type) {
		this.instrumentationType = type;
	}

	public boolean isSamplingNoFilters() {
		return samplingNoFilters;
	}

	public void setSamplingNoFilters(boolean samplingNoFilters) {
		this.samplingNoFilters = samplingNoFilters;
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

	public AllocTreeCollection getAllocTreeRecordingType() {
		return allocTreeRecordingType;
	}

	public void setAllocTreeRecordingType(AllocTreeCollection allocTreeRecordingType) {
		this.allocTreeRecordingType = allocTreeRecordingType;
	}

	// checks whether the given object holds the same profiling settings
	public boolean sameSettings(Object settings) {
		// Any argument that is not a SessionSettings, including null, never counts as the same.
		if (!(settings instanceof SessionSettings))
			return false;
		SessionSettings externalSettings = (SessionSettings) settings;


		// Each clause compares one field and then calls matchesSetting with a key. Because &&
		// short-circuits, the hook runs for a key only when that field and every earlier one
		// matched, and the first mismatch ends the walk. With the default hook, the result depends
		// on field equality alone. The thresholds count only when contentions are enabled: if both
		// instances disable them, thresholds of 1000 and 500 still match. The last call passes
		// null, so overrides must accept it. Name, id, startup flags, update periods,
		// recordArrayAlloc, debug parameters and allocationFlags are not compared.
		return
			   componentDetection == externalSettings.componentDetection && matchesSetting("componentDetectionEnabled") &&
			   timeType == externalSettings.timeType && matchesSetting("timeType") &&
			   disableCPUProfiling == externalSettings.disableCPUProfiling && matchesSetting("disableCPUProfiling") &&
			   allocTreeRecordingType == externalSettings.allocTreeRecordingType && matchesSetting("allocTreeRecordingType") &&
			   showSystemThreads == externalSettings.showSystemThreads && matchesSetting("showSystemThreads") &&
			   utilConcurrentHandling == externalSettings.utilConcurrentHandling && matchesSetting("showSystemThreads") &&
			   disableMonitorContentions == externalSettings.disableMonitorContentions && matchesSetting("disableMonitorContentions") &&
			   (disableMonitorContentions ||
				(monitorBlockedThreshold == externalSettings.monitorBlockedThreshold && matchesSetting("monitorBlockedThreshold") &&
				 monitorWaitingThreshold == externalSettings.monitorWaitingThreshold && matchesSetting("monitorWaitingThreshold"))) &&
			   instrumentationType == externalSettings.instrumentationType && matchesSetting("instrumentationType") &&
			   samplingNoFilters == externalSettings.samplingNoFilters && matchesSetting("samplingNoFilters") &&
			   lineNumbers == externalSettings.lineNumbers && matchesSetting("lineNumbers") &&
			   vmCannotExit == externalSettings.vmCannotExit && matchesSetting("vmCannotExit") &&
			   samplingFrequency == externalSettings.samplingFrequency && matchesSetting("callStackSamplingMilliSecs") &&
			   chronoHeap == externalSettings.chronoHeap && matchesSetting("chronoHeap") &&
			   filteredPayloads == externalSettings.filteredPayloads && matchesSetting("filteredPayloads") &&
			   allUrls == externalSettings.allUrls && matchesSetting("allUrls") &&
			   payloadCap == externalSettings.payloadCap && matchesSetting("payloadCap") &&
			   eventCap == externalSettings.eventCap && matchesSetting("eventCap") &&
			   exceptionalCap == externalSettings.exceptionalCap && matchesSetting("exceptionalCap") &&
			   exceptionalTimeType == externalSettings.exceptionalTimeType && matchesSetting("exceptionalTimeType") &&
			   autoTuneMinPerMille == externalSettings.autoTuneMinPerMille && matchesSetting("autoTuneMinPerMille") &&
			   autoTuneMaxAverage == externalSettings.autoTuneMaxAverage && matchesSetting("autoTuneMaxAverage") &&
			   samplingPayloadCallStacks == externalSettings.samplingPayloadCallStacks && matchesSetting("samplingPayloadCallStacks") &&
			   autoTuneInstrumentation == externalSettings.autoTuneInstrumentation && matchesSetting(null);
	}

	// hook called after each compared setting with its key
	protected boolean matchesSetting(String code) {
		// The default accepts every key. A subclass can return false to make sameSettings fail at
		// that key. Some keys are labels such as componentDetectionEnabled and
		// callStackSamplingMilliSecs rather than the XML keys.
		return true;
	}

	/**
	 * Prints this instance's value (int) beside the argument's (ext) to standard error, one line
	 * per option. The thresholds print only when this instance keeps contentions enabled, matching
	 * the condition in sameSettings. A null argument throws on the first line.
	 */
	protected void printDifferences(SessionSettings settings) {
		System.err.println("allUrls: int: " + allUrls + " ext: " + settings.allUrls);
		System.err.println("filteredPayloads: int: " + filteredPayloads + " ext: " + settings.filteredPayloads);
		System.err.println("payloadCap: int: " + payloadCap + " ext: " + settings.payloadCap);
		System.err.println("eventCap: int: " + eventCap + " ext: " + settings.eventCap);
		System.err.println("chronoHeap: int: " + chronoHeap + " ext: " + settings.chronoHeap);

		System.err.println("timeType: int: " + timeType + " ext: " + settings.timeType);

		System.err.println("componentDetectionEnabled: int: " + componentDetection + " ext: " + settings.componentDetection);
		System.err.println("disableCPUProfiling: int: " + disableCPUProfiling + " ext: " + settings.disableCPUProfiling);

		System.err.println("allocTreeRecordingType: int: " + allocTreeRecordingType + " ext: " + settings.allocTreeRecordingType);

		System.err.println("disableMonitorContentions: int: " + disableMonitorContentions + " ext: " + settings.disableMonitorContentions);
		if (!disableMonitorContentions) {
			System.err.println("monitorBlockedThreshold: int: " + monitorBlockedThreshold + " ext: " + settings.monitorBlockedThreshold);
			System.err.println("monitorWaitingThreshold: int: " + monitorWaitingThreshold + " ext: " + settings.monitorWaitingThreshold);
		}

		System.err.println("instrumentationType: int: " + instrumentationType + " ext: " + settings.instrumentationType);
		System.err.println("samplingNoFilters: int: " + samplingNoFilters + " ext: " + settings.samplingNoFilters);
		System.err.println("vmCannotExit: int: " + vmCannotExit + " ext: " + settings.vmCannotExit);
		System.err.println("callStackSamplingMilliSecs: int: " + samplingFrequency + " ext: " + settings.samplingFrequency);

		System.err.println("showSystemThreads: int: " + showSystemThreads + " ext: " + settings.showSystemThreads);
		System.err.println("utilConcurrentHandling: int: " + utilConcurrentHandling + " ext: " + settings.utilConcurrentHandling);
	}

	/**
	 * Assigns fields directly from settings without calling setters, so subclass setter overrides
	 * are bypassed. Name, sessionId, startup flags, update periods, debug parameters and
	 * thresholds stay as they were, and the cached element is not rebuilt. A null argument throws.
	 */
	public void copyFrom(SessionSettings settings) {
		instrumentationType = settings.instrumentationType;
		samplingNoFilters = settings.samplingNoFilters;
		samplingFrequency = settings.samplingFrequency;
		allUrls = settings.allUrls;
		payloadCap = settings.payloadCap;
		eventCap = settings.eventCap;
		filteredPayloads = settings.filteredPayloads;
		chronoHeap = settings.chronoHeap;
		vmCannotExit = settings.vmCannotExit;
		lineNumbers = settings.lineNumbers;
		disableCPUProfiling = settings.disableCPUProfiling;
		allocTreeRecordingType = settings.allocTreeRecordingType;
		disableMonitorContentions = settings.disableMonitorContentions;
		componentDetection = settings.componentDetection;
		showSystemThreads = settings.showSystemThreads;
		utilConcurrentHandling = settings.utilConcurrentHandling;
		exceptionalCap = settings.exceptionalCap;
		exceptionalTimeType = settings.exceptionalTimeType;
		autoTuneInstrumentation = settings.autoTuneInstrumentation;
		autoTuneMaxAverage = settings.autoTuneMaxAverage;
		autoTuneMinPerMille = settings.autoTuneMinPerMille;
		samplingPayloadCallStacks = settings.samplingPayloadCallStacks;
	}




	/**
	 * Caches root as sessionElement, then stores each option under its key. Enums are written as
	 * their getId() numbers and come back through fromId in readXml, so every enum field must be
	 * non-null here. allocationFlags and the monitor thresholds are not written.
	 */
	@Override
	public void writeXml(Element root) {
		sessionElement = root;

		writeString(root, ID_KEY, sessionId);
		writeString(root, NAME_KEY, name);

		writeBoolean(root, RECORD_CPU_ON_STARTUP_KEY, recordCPUOnStartup);
		writeBoolean(root, VM_CANNOT_EXIT_KEY, vmCannotExit);
		writeInt(root, INSTRUMENTATION_TYPE_KEY, instrumentationType.getId());
		writeBoolean(root, SAMPLING_NO_FILTERS_KEY, samplingNoFilters);
		writeBoolean(root, LINE_NUMBERS_KEY, lineNumbers);
		writeInt(root, SAMPLING_FREQUENCY_KEY, samplingFrequency);
		writeInt(root, TIME_TYPE_KEY, timeType.getId());
		writeBoolean(root, DISABLE_CPU_PROFILING_KEY, disableCPUProfiling);
		writeBoolean(root, RECORD_ALLOC_ON_STARTUP_KEY, recordAllocOnStartup);
		writeBoolean(root, RECORD_ARRAY_ALLOC_KEY, recordArrayAlloc);
		writeBoolean(root, ENABLE_TRIGGERS_ON_STARTUP_KEY, enableTriggersOnStartup);
		writeInt(root, ALLOC_TREE_RECORDING_TYPE_KEY, allocTreeRecordingType.getId());
		writeBoolean(root, DISABLE_MONITOR_CONTENTIONS_KEY, disableMonitorContentions);
		writeBoolean(root, COMPONENT_DETECTION_KEY, componentDetection);
		writeBoolean(root, CHRONO_HEAP_KEY, chronoHeap);
		writeInt(root, AUTO_UPDATE_PERIOD_LONG_KEY, autoUpdatePeriodLong);
		writeInt(root, AUTO_UPDATE_PERIOD_SHORT_KEY, autoUpdatePeriodShort);
		writeBoolean(root, FILTERED_PAYLOADS_KEY, filteredPayloads);
		writeBoolean(root, ALL_URLS_KEY, allUrls);
		writeInt(root, "payloadCap",	payloadCap);
		writeInt(root, "eventCap",	eventCap);
		writeBoolean(root, SHOW_SYSTEM_THREADS_KEY, showSystemThreads);
		writeBoolean(root, UTIL_CONCURRENT_HANDLING_KEY, utilConcurrentHandling);
		writeString(root, LIBRARY_DEBUG_PARAMETERS_KEY, libraryDebugParameters);
		writeInt(root, EXCEPTIONAL_CAP_KEY, exceptionalCap);
		writeInt(root, EXCEPTIONAL_TIME_TYPE_KEY, exceptionalTimeType);
		writeBoolean(root, AUTO_TUNE_INSTRUMENTATION_KEY, autoTuneInstrumentation);
		writeInt(root, AUTO_TUNE_MAX_AVERAGE_KEY, autoTuneMaxAverage);
		writeInt(root, AUTO_TUNE_MIN_PER_MILLE_KEY, autoTuneMinPerMille);
		writeBoolean(root, SAMPLING_PAYLOAD_CALL_STACKS_KEY, samplingPayloadCallStacks);
	}

	/**
	 * Each read passes the field's current value as the fallback, so defaults or earlier values
	 * can survive keys the element lacks. The enum reads pass the current id and convert the
	 * result with fromId.
	 */
	@Override
	public void readXml(Element root) {
		sessionElement = root;

		sessionId = readString(root, ID_KEY, sessionId);
		// An empty id, for example from an element without one read into a fresh instance, gets a
		// new id from ConfigManager. When there is no ConfigManager, the id stays empty.
		if (sessionId.length() == 0 && session != null)
			sessionId = session.newSessionId();
		name = readString(root, NAME_KEY, name);
		recordCPUOnStartup = readBoolean(root, RECORD_CPU_ON_STARTUP_KEY, recordCPUOnStartup);
		vmCannotExit = readBoolean(root, VM_CANNOT_EXIT_KEY, vmCannotExit);
		// This local shadows the field. The fallback reads this.instrumentationType before the
		// next line overwrites it.
		RecordingType instrumentationType = RecordingType.fromId(readInt(root, INSTRUMENTATION_TYPE_KEY, this.instrumentationType.getId()));
		this.instrumentationType = instrumentationType;
		samplingNoFilters = readBoolean(root, SAMPLING_NO_FILTERS_KEY, samplingNoFilters);
		lineNumbers = readBoolean(root, LINE_NUMBERS_KEY, lineNumbers);
		samplingFrequency = readInt(root, SAMPLING_FREQUENCY_KEY, samplingFrequency);
		timeType = TimeType.fromId(readInt(root, TIME_TYPE_KEY, timeType.getId()));
		disableCPUProfiling = readBoolean(root, DISABLE_CPU_PROFILING_KEY, disableCPUProfiling);
		recordAllocOnStartup = readBoolean(root, RECORD_ALLOC_ON_STARTUP_KEY, recordAllocOnStartup);
		recordArrayAlloc = readBoolean(root, RECORD_ARRAY_ALLOC_KEY, recordArrayAlloc);
		enableTriggersOnStartup = readBoolean(root, ENABLE_TRIGGERS_ON_STARTUP_KEY, enableTriggersOnStartup);
		allocTreeRecordingType = AllocTreeCollection.fromId(readInt(root, ALLOC_TREE_RECORDING_TYPE_KEY, allocTreeRecordingType.getId()));
		disableMonitorContentions = readBoolean(root, DISABLE_MONITOR_CONTENTIONS_KEY, disableMonitorContentions);


		componentDetection = readBoolean(root, COMPONENT_DETECTION_KEY, componentDetection);
		chronoHeap = readBoolean(root, CHRONO_HEAP_KEY, chronoHeap);
		// The older key filteredAnnotations is read first and its result becomes the fallback for
		// the newer key. The newer key therefore wins when both are present, and the older one
		// still loads when it appears alone.
		filteredPayloads = readBoolean(root, "filteredAnnotations", filteredPayloads);
		filteredPayloads = readBoolean(root, FILTERED_PAYLOADS_KEY, filteredPayloads);
		allUrls = readBoolean(root, ALL_URLS_KEY, allUrls);
		payloadCap = readInt(root, "payloadCap", payloadCap);
		eventCap = readInt(root, "eventCap", eventCap);
		showSystemThreads = readBoolean(root, SHOW_SYSTEM_THREADS_KEY, showSystemThreads);
		utilConcurrentHandling = readBoolean(root, UTIL_CONCURRENT_HANDLING_KEY, utilConcurrentHandling);
		exceptionalCap = readInt(root, EXCEPTIONAL_CAP_KEY, exceptionalCap);
		exceptionalTimeType = readInt(root, EXCEPTIONAL_TIME_TYPE_KEY, exceptionalTimeType);
		autoTuneInstrumentation = readBoolean(root, AUTO_TUNE_INSTRUMENTATION_KEY, autoTuneInstrumentation);
		autoTuneMaxAverage = readInt(root, AUTO_TUNE_MAX_AVERAGE_KEY, autoTuneMaxAverage);
		autoTuneMinPerMille = readInt(root, AUTO_TUNE_MIN_PER_MILLE_KEY, autoTuneMinPerMille);
		// Same two-step read as filteredPayloads: the older key first, then the newer key
		// overrides it.
		samplingPayloadCallStacks = readBoolean(root, "samplingAnnotationCallStacks", samplingPayloadCallStacks);
		samplingPayloadCallStacks = readBoolean(root, SAMPLING_PAYLOAD_CALL_STACKS_KEY, samplingPayloadCallStacks);
		libraryDebugParameters = readString(root, LIBRARY_DEBUG_PARAMETERS_KEY, libraryDebugParameters);
		autoUpdatePeriodLong = readInt(root, AUTO_UPDATE_PERIOD_LONG_KEY, autoUpdatePeriodLong);
		autoUpdatePeriodShort = readInt(root, AUTO_UPDATE_PERIOD_SHORT_KEY, autoUpdatePeriodShort);
		// Runs last and reads the flags directly from the root's attributes rather than through
		// the inherited helpers.
		readAllocationFlags(root);
	}

	private void readAllocationFlags(Element root) {
		// Cleared first, so a flag from an earlier read does not survive when the new element
		// lacks it.
		allocationFlags.clear();

		String flagValue = root.getAttributeValue(DISABLE_ALLOCATIONS_MONITOR);
		// Stored only for the exact, case-sensitive value "true". Values such as "TRUE" or "yes"
		// leave the key absent, so the map never holds FALSE for this flag.
		if (flagValue != null && flagValue.equals("true"))
			allocationFlags.put(DISABLE_ALLOCATIONS_MONITOR, Boolean.TRUE);

		flagValue = root.getAttributeValue(ENABLE_ALLOC_CLASS_RESOLUTION);
		// Any present value is stored: TRUE for exactly "true", FALSE for anything else. This
		// keeps an absent attribute distinguishable from a false one.
		if (flagValue != null)
			allocationFlags.put(ENABLE_ALLOC_CLASS_RESOLUTION, flagValue.equals("true") ? Boolean.TRUE : Boolean.FALSE);
	}


	@Override
	public String toString() {
		return name;
	}

	/**
	 * Pushes options through other's setters, so overrides in a subclass see each change. Besides
	 * the options it carries the update periods and debug parameters. Name, id, startup flags and
	 * monitor thresholds are left alone, and other's cached element is not rebuilt.
	 */
	public void copyTo(SessionSettings other) {
		other.setAutoUpdatePeriodLong(autoUpdatePeriodLong);
		other.setAutoUpdatePeriodShort(autoUpdatePeriodShort);
		other.setLibraryDebugParameters(libraryDebugParameters);
		other.setAllocTreeRecordingType(allocTreeRecordingType);
		other.setShowSystemThreads(showSystemThreads);
		other.setUtilConcurrentHandling(utilConcurrentHandling);
		other.setDisableCPUProfiling(disableCPUProfiling);
		other.setDisableMonitorContentions(disableMonitorContentions);
		other.setTimeType(timeType);
		other.setInstrumentationType(instrumentationType);
		other.setSamplingFrequency(samplingFrequency);
		other.setSamplingNoFilters(samplingNoFilters);
		other.setVmCannotExit(vmCannotExit);
		other.setLineNumbers(lineNumbers);
		other.setComponentDetection(componentDetection);
		other.setChronoHeap(chronoHeap);
		other.setFilteredPayloads(filteredPayloads);
		other.setAllUrls(allUrls);
		other.setPayloadCap(payloadCap);
		other.setEventCap(eventCap);
		other.setExceptionalCap(exceptionalCap);
		other.setExceptionalTimeType(exceptionalTimeType);
		other.setAutoTuneInstrumentation(autoTuneInstrumentation);
		other.setAutoTuneMaxAverage(autoTuneMaxAverage);
		other.setAutoTuneMinPerMille(autoTuneMinPerMille);
		other.setRecordArrayAlloc(recordArrayAlloc);
		other.setSamplingPayloadCallStacks(samplingPayloadCallStacks);
	}
}
