/*
 * Holds the settings of one saved session and moves them between fields, JDOM XML elements and
 * other SessionConfig instances. readFrom fills the fields from an element's attributes, passing
 * each field's current value as the fallback, and writeTo does the reverse. Both adopt the element
 * they are given as the cached element, which getElement otherwise builds lazily. matchesConfig
 * compares a chosen set of fields with another config, with each comparison gated by the
 * overridable isSettingEnabled hook, while copyFrom and copyTo move values in either direction.
 * The constructor looks up the shared ConfigStore, which supplies fresh ids when a loaded element
 * has none.
 */
package com.zendeno.session;

import com.A.A.B.chooser.Identified;
import com.welneria.framework.filedialog.Named;
import com.zendeno.core.comm.command.AllocTreeCollection;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.settings.GeneralSettings;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

/**
 * Mutable settings object whose defaults are the field initializers below; the key constants are
 * the XML attribute names, so changing one changes which attribute both readFrom and writeTo use.
 */
public class SessionConfig extends SessionConfigBase 
	implements Identified, Named
{
	/**
	 * Same tag name as the base class's root tag, so elements built by getElement and by
	 * toXmlString share one root name.
	 */
	private static final String rootTag2 = "savedSessionConf";

	private static final String nameKey = "name";

	private static final String recordArrayAllocKey = "recordArrayAlloc";
    private static final String enableTriggersOnStartupKey = "enableTriggersOnStartup";
	private static final String vmCannotExitKey = "vmCannotExit";
	private static final String instrumentationTypeKey = "instrumentationType";
	private static final String samplingNoFiltersKey = "samplingNoFilters";
	private static final String lineNumbersKey = "lineNumbers";
	private static final String samplingFrequencyKey = "samplingFrequency";
	private static final String timeTypeKey = "timeType";
	private static final String disableCpuProfilingKey = "disableCPUProfiling";
	private static final String allocTreeRecordingTypeKey = "allocTreeRecordingType";
	private static final String disableMonitorContentionsKey = "disableMonitorContentions";
	private static final String autoUpdatePeriodLongKey = "autoUpdatePeriodLong";
    private static final String autoUpdatePeriodShortKey = "autoUpdatePeriodShort";
	private static final String idKey = "id";
	private static final String componentDetectionKey = "componentDetection";
	private static final String chronoHeapKey = "chronoHeap";
	private static final String allUrlsKey = "allUrls";
	private static final String showSystemThreadsKey = "showSystemThreads";
	private static final String libraryDebugParametersKey = "libraryDebugParameters";
	private static final String utilConcurrentHandlingKey = "utilConcurrentHandling";
	private static final String exceptionalCapKey = "exceptionalCap";
	private static final String exceptionalTimeTypeKey = "exceptionalTimeType";
	private static final String autoTuneInstrumentationKey = "autoTuneInstrumentation";
	private static final String autoTuneMinPerMilleKey = "autoTuneMinPerMille";
	private static final String autoTuneMaxAverageKey = "autoTuneMaxAverage";
	private static final String samplingPayloadCallStacksKey = "samplingPayloadCallStacks";
	/**
	 * Public because these two names are also the keys of the map returned by getAllocFlags, so
	 * callers can look the flags up with them.
	 */
	public static final String disableAllocationsMonitorKey = "disableAllocationsMonitor";
	public static final String enableAllocClassResolutionKey = "enableAllocClassResolution";
	
	/**
	 * Taken from the registry in the constructor and left null when that lookup throws a
	 * NullPointerException.
	 */
	protected GeneralSettings settings;
	/**
	 * Source of new ids for resetIdFromDefault and readFrom; it may be null, which readFrom checks
	 * before asking for an id.
	 */
	protected ConfigStore registry;

	/**
	 * Cached XML form: set by writeTo and readFrom to the element they were given, and built on
	 * demand by getElement.
	 */
	private Element element;

	/**
	 * readFrom treats an empty id as missing and then asks the registry for one.
	 */
	private String id = "";
    private String name = "";
    private int autoUpdatePeriodLong = 5;
    private int autoUpdatePeriodShort = 2;
	/**
	 * Raw map filled only by readAllocFlags, keyed by disableAllocationsMonitorKey and
	 * enableAllocClassResolutionKey with Boolean values; writeTo does not write it back.
	 */
	private Map allocFlags;
	private String libraryDebugParameters = "";
	private TimeType timeType = TimeType.ELAPSED;
	/**
	 * Both thresholds are compared by matchesConfig only while this config's
	 * disableMonitorContentions is false.
	 */
	private int monitorBlockedThreshold = 1000;
	private int monitorWaitingThreshold = 100000;
	private boolean disableCpuProfiling = false;
	private boolean disableMonitorContentions = false;
    private boolean enableTriggersOnStartup = true;

	private RecordingType instrumentationType = RecordingType.SAMPLING;
	private boolean samplingNoFilters = false;
	private boolean lineNumbers = false;
	private boolean samplingPayloadCallStacks = true;

	private boolean vmCannotExit = false;
	private boolean componentDetection = true;
	private boolean chronoHeap = false;

	private boolean allUrls = false;

	private int payloadCap = 50;
	private int eventCap = 5000;

	private AllocTreeCollection allocTreeRecordingType = AllocTreeCollection.LIVE_ONLY;

	private boolean showSystemThreads = false;

	private boolean utilConcurrentHandling = true;

	private int samplingFrequency = 5;
	private int exceptionalCap = 5;
	private int exceptionalTimeType = 4;
	private boolean autoTuneInstrumentation = true;
	private int autoTuneMinPerMille = 10;
	private int autoTuneMaxAverage = 100;
	private boolean recordArrayAlloc = true;

    /**
     * The NullPointerException from the registry lookup is caught so a config can still be built,
     * with registry and settings left null; allocFlags is created after the try, so it is never
     * null.
     */
    public SessionConfig() {
    	try {
			registry = ConfigStore.getInstance();
			settings = registry.getOptionsStore();
		}
		catch (NullPointerException npe) {
		}
		allocFlags = new HashMap();
	}

	/**
	 * Replaces the current id with the registry's next one; this needs a non-null registry, which
	 * the constructor may have left unset.
	 */
	public void resetIdFromDefault() {
		id = registry.nextId();
	}
	
	/**
	 * Rebuilds the cached element from the current fields; writeTo itself stores the new element
	 * as the cache, so getElement returns it afterwards.
	 */
	public void resetElement() {
		element = null;
		element = new Element(rootTag2);
		writeTo(element);
	}

	/**
	 * Builds the element only on first use and then returns the same object, so later setter calls
	 * are not reflected in it until resetElement or writeTo runs.
	 */
	public Element getElement() {
		if (element == null) {
			element = new Element(rootTag2);
			writeTo(element);
		}
		return element;
	}

	/**
	 * Returns the live map, not a copy, so a caller's changes show up here and are wiped by the
	 * next readFrom.
	 */
	public Map getAllocFlags() {
		return allocFlags;
	}

	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String idd) {
		id = idd;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	/**
	 * Changes only the field; the cached element keeps the old name until writeTo or resetElement
	 * runs.
	 */
	@Override
	public void setName(String n) {
		name = n;
	}
	
	public int getAutoUpdatePeriodLong() {
		return autoUpdatePeriodLong;
	}
	
	public void setAutoUpdatePeriodLong(int p) {
		autoUpdatePeriodLong = p;
	}
	
	public int getAutoUpdatePeriodShort() {
		return autoUpdatePeriodShort;
	}
	
	public void setAutoUpdatePeriodShort(int p) {
		autoUpdatePeriodShort = p;
	}
	
	public String getLibraryDebugParameters() {
		return libraryDebugParameters;
	}
	
	public void setLibraryDebugParameters(String s) {
		libraryDebugParameters = s;
	}
	
	public int getExceptionalCap() {
		return exceptionalCap;
	}
	
	public void setExceptionalCap(int payloadCap) {
		this.exceptionalCap = payloadCap;
	}

	public int getExceptionalTimeType() {
		return exceptionalTimeType;
	}
	
	public void setExceptionalTimeType(int exeptionalTimeType) {
		this.exceptionalTimeType = exeptionalTimeType;
	}

	public boolean isSamplingPayloadCallStacks() {
		return samplingPayloadCallStacks;
	}

	public void setSamplingPayloadCallStacks(boolean v) {
		samplingPayloadCallStacks = v;
	}
	
	public int getAutoTuneMinPerMille() {
		return autoTuneMinPerMille;
	}
	
	public void setAutoTuneMinPerMille(int percent) {
		autoTuneMinPerMille = percent;
	}

	public int getAutoTuneMaxAverage() {
		return autoTuneMaxAverage;
	}
	
	public void setAutoTuneMaxAverage(int microsecs) {
		autoTuneMaxAverage = microsecs;
	}

	public boolean isAutoTuneInstrumentation() {
		return autoTuneInstrumentation;
	}
	
	public void setAutoTuneInstrumentation(boolean autoTune) {
		autoTuneInstrumentation = autoTune;
	}
	
	public void setRecordArrayAlloc(boolean v) {
		recordArrayAlloc = v;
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
	
	public void setShowSystemThreads(boolean show) {
		showSystemThreads = show;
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
	
	public void setDisableCpuProfiling(boolean v) {
		disableCpuProfiling = v;
	}

	public boolean isDisableCpuProfiling() {
		return disableCpuProfiling;
	}
	
	public boolean isEnableTriggersOnStartup() {
		return enableTriggersOnStartup;
	}
	
	public void setEnableTriggersOnStartup(boolean v) {
		enableTriggersOnStartup = v;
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

	public boolean isVmCannotExit() {
		return vmCannotExit;
	}

	public void setVmCannotExit(boolean vmCannotExit) {
		this.vmCannotExit = vmCannotExit;
	}

	public RecordingType getInstrumentationType() {
		return instrumentationType;
	}

	public void setInstrumentationType(RecordingType instrumentationType) {
		this.instrumentationType = instrumentationType;
	}
	
	public boolean isSamplingNoFilters() {
		return samplingNoFilters;
	}

	public void setSamplingNoFilters(boolean v) {
		samplingNoFilters = v;
	}

	public int getSamplingFrequency() {
		return samplingFrequency;
	}
	
	public void setSamplingFrequency(int v) {
		samplingFrequency = v;
	}

	public boolean isComponentDetection() {
		return componentDetection;
	}
	
	public void setComponentDetection(boolean useComponentDetection) {
		componentDetection = useComponentDetection;
	}

	public AllocTreeCollection getAllocTreeRecordingType() {
		return allocTreeRecordingType;
	}
	
	public void setAllocTreeRecordingType(AllocTreeCollection allocTreeRecordingType) {
		this.allocTreeRecordingType = allocTreeRecordingType;
	}

	/**
	 * Returns true only when the argument is a SessionConfig, every compared field is equal and
	 * every isSettingEnabled check passes; null gives false. The id, name, auto-update periods,
	 * libraryDebugParameters, recordArrayAlloc, enableTriggersOnStartup and allocFlags are not
	 * compared, so two configs that differ only in these still match.
	 */
	public boolean matchesConfig(Object config) {
		if (!(config instanceof SessionConfig))
			return false;
		SessionConfig ext = (SessionConfig) config;
		// ret starts from the first comparison and each later step is ANDed in, so once it is
		// false the remaining comparisons and hook calls are skipped. Example: samplingFrequency 5
		// here against 10 in ext turns ret false at that step, and nothing after it is evaluated.
		boolean ret = componentDetection == ext.componentDetection;
		ret = ret && isSettingEnabled("componentDetectionEnabled");
		ret = ret && timeType == ext.timeType;
		ret = ret && isSettingEnabled("timeType");
		ret = ret && disableCpuProfiling == ext.disableCpuProfiling;
		ret = ret && isSettingEnabled("disableCPUProfiling");
		ret = ret && allocTreeRecordingType == ext.allocTreeRecordingType;
		ret = ret && isSettingEnabled("allocTreeRecordingType");
		ret = ret && showSystemThreads == ext.showSystemThreads;
		ret = ret && isSettingEnabled("showSystemThreads");
		ret = ret && utilConcurrentHandling == ext.utilConcurrentHandling;
		ret = ret && isSettingEnabled("showSystemThreads");
		ret = ret && disableMonitorContentions == ext.disableMonitorContentions;
		ret = ret && isSettingEnabled("disableMonitorContentions");
		// Tested on this config's flag only; by this point ret can still be true only if ext's
		// flag is equal, so both sides have contention monitoring on when the thresholds are
		// compared.
		if (!disableMonitorContentions) {
			ret = ret && monitorBlockedThreshold == ext.monitorBlockedThreshold;
			ret = ret && isSettingEnabled("monitorBlockedThreshold");
			ret = ret && monitorWaitingThreshold == ext.monitorWaitingThreshold;
			ret = ret && isSettingEnabled("monitorWaitingThreshold");
		}
		ret = ret && instrumentationType == ext.instrumentationType;
		ret = ret && isSettingEnabled("instrumentationType");
		ret = ret && samplingNoFilters == ext.samplingNoFilters;
		ret = ret && isSettingEnabled("samplingNoFilters");
		ret = ret && lineNumbers == ext.lineNumbers;
		ret = ret && isSettingEnabled("lineNumbers");
		ret = ret && vmCannotExit == ext.vmCannotExit;
		ret = ret && isSettingEnabled("vmCannotExit");
		ret = ret && samplingFrequency == ext.samplingFrequency;
		// samplingFrequency is gated under the key callStackSamplingMilliSecs, the same label
		// logDifferences prints for it.
		ret = ret && isSettingEnabled("callStackSamplingMilliSecs");
		ret = ret && chronoHeap == ext.chronoHeap;
		ret = ret && isSettingEnabled("chronoHeap");
		ret = ret && allUrls == ext.allUrls;
		ret = ret && isSettingEnabled("allUrls");
		ret = ret && payloadCap == ext.payloadCap;
		ret = ret && isSettingEnabled("payloadCap");
		ret = ret && eventCap == ext.eventCap;
		ret = ret && isSettingEnabled("eventCap");
		ret = ret && exceptionalCap == ext.exceptionalCap;
		ret = ret && isSettingEnabled("exceptionalCap");
		ret = ret && exceptionalTimeType == ext.exceptionalTimeType;
		ret = ret && isSettingEnabled("exceptionalTimeType");
		ret = ret && autoTuneMinPerMille == ext.autoTuneMinPerMille;
		ret = ret && isSettingEnabled("autoTuneMinPerMille");
		ret = ret && autoTuneMaxAverage == ext.autoTuneMaxAverage;
		ret = ret && isSettingEnabled("autoTuneMaxAverage");
		ret = ret && samplingPayloadCallStacks == ext.samplingPayloadCallStacks;
		ret = ret && isSettingEnabled("samplingPayloadCallStacks");
		ret = ret && autoTuneInstrumentation == ext.autoTuneInstrumentation;
		ret = ret && isSettingEnabled(null);
		return ret;
	}

	/**
	 * Hook for subclasses; it returns true here, so matchesConfig depends only on field equality,
	 * and a subclass returning false for a key makes matchesConfig return false once that step is
	 * reached.
	 */
	protected boolean isSettingEnabled(String key) {
		return true;
	}
	
	/**
	 * Writes one line per setting to standard error, with this config's value labelled int and
	 * ext's labelled ext, for example "payloadCap: int: 50 ext: 20".
	 */
	protected void logDifferences(SessionConfig ext)
	{
		System.err.println("allUrls: int: " + allUrls + " ext: " + ext.allUrls);
		System.err.println("payloadCap: int: " + payloadCap + " ext: " + ext.payloadCap);
		System.err.println("eventCap: int: " + eventCap + " ext: " + ext.eventCap);
		System.err.println("chronoHeap: int: " + chronoHeap + " ext: " + ext.chronoHeap);
		System.err.println("timeType: int: " + timeType + " ext: " + ext.timeType);
		System.err.println("componentDetectionEnabled: int: " + componentDetection + " ext: " + ext.componentDetection);
		System.err.println("disableCPUProfiling: int: " + disableCpuProfiling + " ext: " + ext.disableCpuProfiling);
		System.err.println("allocTreeRecordingType: int: " + allocTreeRecordingType + " ext: " + ext.allocTreeRecordingType);
		System.err.println("disableMonitorContentions: int: " + disableMonitorContentions + " ext: " + ext.disableMonitorContentions);
		// Same condition as in matchesConfig: the thresholds are printed only while this config
		// has contention monitoring on.
		if (!disableMonitorContentions) {
			System.err.println("monitorBlockedThreshold: int: " + monitorBlockedThreshold + " ext: " + ext.monitorBlockedThreshold);
			System.err.println("monitorWaitingThreshold: int: " + monitorWaitingThreshold + " ext: " + ext.monitorWaitingThreshold);
		}
		System.err.println("instrumentationType: int: " + instrumentationType + " ext: " + ext.instrumentationType);
		System.err.println("samplingNoFilters: int: " + samplingNoFilters + " ext: " + ext.samplingNoFilters);
		System.err.println("vmCannotExit: int: " + vmCannotExit + " ext: " + ext.vmCannotExit);
		System.err.println("callStackSamplingMilliSecs: int: " + samplingFrequency + " ext: " + ext.samplingFrequency);
		System.err.println("showSystemThreads: int: " + showSystemThreads + " ext: " + ext.showSystemThreads);
		System.err.println("utilConcurrentHandling: int: " + utilConcurrentHandling + " ext: " + ext.utilConcurrentHandling);
	}

	/**
	 * Copies the recording settings field by field, reading ext's private fields directly rather
	 * than through its getters; this config's id, name, cached element and allocFlags are left as
	 * they were.
	 */
	public void copyFrom(SessionConfig ext) {
		instrumentationType = ext.instrumentationType;
		samplingNoFilters = ext.samplingNoFilters;
		samplingFrequency = ext.samplingFrequency;
		allUrls = ext.allUrls;
		payloadCap = ext.payloadCap;
		eventCap = ext.eventCap;
		chronoHeap = ext.chronoHeap;
		vmCannotExit = ext.vmCannotExit;
		lineNumbers = ext.lineNumbers;
		disableCpuProfiling = ext.disableCpuProfiling;
		allocTreeRecordingType = ext.allocTreeRecordingType;
		disableMonitorContentions = ext.disableMonitorContentions;
		componentDetection = ext.componentDetection;
		showSystemThreads = ext.showSystemThreads;
		utilConcurrentHandling = ext.utilConcurrentHandling;
		exceptionalCap = ext.exceptionalCap;
		exceptionalTimeType = ext.exceptionalTimeType;
		autoTuneInstrumentation = ext.autoTuneInstrumentation;
		autoTuneMaxAverage = ext.autoTuneMaxAverage;
		autoTuneMinPerMille = ext.autoTuneMinPerMille;
		samplingPayloadCallStacks = ext.samplingPayloadCallStacks;
    }

    /**
     * Writes each persisted field as an attribute and adopts the element as the cache; enums are
     * stored by getId so readFrom can map them back with fromId.
     */
    @Override
    public void writeTo(Element element) {
		this.element = element;
		writeAttribute(element, idKey, id);
		writeAttribute(element, nameKey, name);
		writeAttribute(element, vmCannotExitKey, vmCannotExit);
		writeAttribute(element, instrumentationTypeKey, instrumentationType.getId());
		writeAttribute(element, samplingNoFiltersKey, samplingNoFilters);
		writeAttribute(element, lineNumbersKey, lineNumbers);
		writeAttribute(element, samplingFrequencyKey, samplingFrequency);
		writeAttribute(element, timeTypeKey, timeType.getId());
        writeAttribute(element, disableCpuProfilingKey, disableCpuProfiling);
        writeAttribute(element, recordArrayAllocKey, recordArrayAlloc);
        writeAttribute(element, enableTriggersOnStartupKey, enableTriggersOnStartup);
 		writeAttribute(element, allocTreeRecordingTypeKey, allocTreeRecordingType.getId());
		writeAttribute(element, disableMonitorContentionsKey, disableMonitorContentions);
		writeAttribute(element, componentDetectionKey, componentDetection);
		writeAttribute(element, chronoHeapKey, chronoHeap);
		writeAttribute(element, autoUpdatePeriodLongKey, autoUpdatePeriodLong);
        writeAttribute(element, autoUpdatePeriodShortKey, autoUpdatePeriodShort);
		writeAttribute(element, allUrlsKey, allUrls);
		// These literal attribute names differ from the key constants: eventCap is saved as
		// perThreadEventCap, and readFrom uses the same two literals.
		writeAttribute(element, "payloadCap", payloadCap);
		writeAttribute(element, "perThreadEventCap", eventCap);
		writeAttribute(element, showSystemThreadsKey, showSystemThreads);
		writeAttribute(element, utilConcurrentHandlingKey, utilConcurrentHandling);
		writeAttribute(element, libraryDebugParametersKey, libraryDebugParameters);
		writeAttribute(element, exceptionalCapKey, exceptionalCap);
		writeAttribute(element, exceptionalTimeTypeKey, exceptionalTimeType);
		writeAttribute(element, autoTuneInstrumentationKey, autoTuneInstrumentation);
		writeAttribute(element, autoTuneMaxAverageKey, autoTuneMaxAverage);
		writeAttribute(element, autoTuneMinPerMilleKey, autoTuneMinPerMille);
		writeAttribute(element, samplingPayloadCallStacksKey, samplingPayloadCallStacks);
    }

    /**
     * Each read passes the field's current value as the fallback, so a config keeps its own value,
     * or its initializer on a new instance, for any attribute the element lacks.
     */
    @Override
    public void readFrom(Element element) {
		// Adopting the element before reading means getElement afterwards returns this same
		// element, not one rebuilt from the fields.
		this.element = element;
		id = readStringAttribute(element, idKey, id);
		// An empty id after the read, as on a new config loading an element without an id
		// attribute, is replaced by the registry's next id; without a registry it stays empty.
		if (id.length() == 0 && registry != null)
			id = registry.nextId();
		name = readStringAttribute(element, nameKey, name);
		vmCannotExit = readAttribute(element, vmCannotExitKey, vmCannotExit);
		// The enum's id is read with the current id as fallback, then mapped back with fromId,
		// matching the getId form that writeTo stores.
		instrumentationType = RecordingType.fromId(readAttribute(element, instrumentationTypeKey, instrumentationType.getId()));
		samplingNoFilters = readAttribute(element, samplingNoFiltersKey, samplingNoFilters);
		lineNumbers = readAttribute(element, lineNumbersKey, lineNumbers);
		samplingFrequency = readAttribute(element, samplingFrequencyKey, samplingFrequency);
		timeType = TimeType.fromId(readAttribute(element, timeTypeKey, timeType.getId()));
        disableCpuProfiling = readAttribute(element, disableCpuProfilingKey, disableCpuProfiling);
        recordArrayAlloc = readAttribute(element, recordArrayAllocKey, recordArrayAlloc);
        enableTriggersOnStartup = readAttribute(element, enableTriggersOnStartupKey, enableTriggersOnStartup);
		allocTreeRecordingType = AllocTreeCollection.fromId(readAttribute(element, allocTreeRecordingTypeKey, allocTreeRecordingType.getId()));
		disableMonitorContentions = readAttribute(element, disableMonitorContentionsKey, disableMonitorContentions);
		componentDetection = readAttribute(element, componentDetectionKey, componentDetection);
		chronoHeap = readAttribute(element, chronoHeapKey, chronoHeap);
		allUrls = readAttribute(element, allUrlsKey, allUrls);
		payloadCap = readAttribute(element, "payloadCap", payloadCap);
		eventCap = readAttribute(element, "perThreadEventCap", eventCap);
		showSystemThreads = readAttribute(element, showSystemThreadsKey, showSystemThreads);
		utilConcurrentHandling = readAttribute(element, utilConcurrentHandlingKey, utilConcurrentHandling);
		exceptionalCap = readAttribute(element, exceptionalCapKey, exceptionalCap);
		exceptionalTimeType = readAttribute(element, exceptionalTimeTypeKey, exceptionalTimeType);
		autoTuneInstrumentation = readAttribute(element, autoTuneInstrumentationKey, autoTuneInstrumentation);
		autoTuneMaxAverage = readAttribute(element, autoTuneMaxAverageKey, autoTuneMaxAverage);
		autoTuneMinPerMille = readAttribute(element, autoTuneMinPerMilleKey, autoTuneMinPerMille);
		// the alternative key is read first, the current key takes precedence if present
		samplingPayloadCallStacks = readAttribute(element, "samplingAnnotationCallStacks", samplingPayloadCallStacks);
		samplingPayloadCallStacks = readAttribute(element, samplingPayloadCallStacksKey, samplingPayloadCallStacks);
		libraryDebugParameters = readStringAttribute(element, libraryDebugParametersKey, libraryDebugParameters);
		autoUpdatePeriodLong = readAttribute(element, autoUpdatePeriodLongKey, autoUpdatePeriodLong);
        autoUpdatePeriodShort = readAttribute(element, autoUpdatePeriodShortKey, autoUpdatePeriodShort);
		// Runs last; it clears and refills allocFlags from the same element.
		readAllocFlags(element);
	}

	/**
	 * Builds the flag map from two optional attributes. Example: disableAllocationsMonitor="false"
	 * adds no entry, while enableAllocClassResolution="false" adds FALSE; for the second key any
	 * value other than exactly "true" is stored as FALSE.
	 */
	private void readAllocFlags(Element parentElement) {
		// Cleared first so that flags from a previously read element do not carry over.
		allocFlags.clear();
		String v = parentElement.getAttributeValue(disableAllocationsMonitorKey);
		if (v != null && v.equals("true"))
			allocFlags.put(disableAllocationsMonitorKey, Boolean.TRUE);
		v = parentElement.getAttributeValue(enableAllocClassResolutionKey);
		if (v != null)
			allocFlags.put(enableAllocClassResolutionKey, v.equals("true") ? Boolean.TRUE : Boolean.FALSE);
	}
	
	/**
	 * Returns the name, so a config shown as text displays its name, or the empty string when it
	 * has none.
	 */
	public String toString() {
		return name;
	}

	/**
	 * Pushes values into ext through its setters, so any subclass overrides of those setters run;
	 * ext's id, name and element are not touched. Unlike copyFrom, it also carries the auto-update
	 * periods, libraryDebugParameters and recordArrayAlloc.
	 */
	public void copyTo(SessionConfig ext) {
		ext.setAutoUpdatePeriodLong(autoUpdatePeriodLong);
		ext.setAutoUpdatePeriodShort(autoUpdatePeriodShort);
		ext.setLibraryDebugParameters(libraryDebugParameters);
		ext.setAllocTreeRecordingType(allocTreeRecordingType);
		ext.setShowSystemThreads(showSystemThreads);
		ext.setUtilConcurrentHandling(utilConcurrentHandling);
		ext.setDisableCpuProfiling(disableCpuProfiling);
		ext.setDisableMonitorContentions(disableMonitorContentions);
		ext.setTimeType(timeType);
		ext.setInstrumentationType(instrumentationType);
		ext.setSamplingFrequency(samplingFrequency);
		ext.setSamplingNoFilters(samplingNoFilters);
		ext.setVmCannotExit(vmCannotExit);
		ext.setLineNumbers(lineNumbers);
		ext.setComponentDetection(componentDetection);
		ext.setChronoHeap(chronoHeap);
		ext.setAllUrls(allUrls);
		ext.setPayloadCap(payloadCap);
		ext.setEventCap(eventCap);
		ext.setExceptionalCap(exceptionalCap);
		ext.setExceptionalTimeType(exceptionalTimeType);
		ext.setAutoTuneInstrumentation(autoTuneInstrumentation);
		ext.setAutoTuneMaxAverage(autoTuneMaxAverage);
		ext.setAutoTuneMinPerMille(autoTuneMinPerMille);
		ext.setRecordArrayAlloc(recordArrayAlloc);
		ext.setSamplingPayloadCallStacks(samplingPayloadCallStacks);
	}
}
