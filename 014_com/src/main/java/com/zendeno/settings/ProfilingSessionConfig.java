/*
 * Holds one profiling session's settings, its identity plus CPU, heap, allocation, thread and
 * tuning options, and moves them between XML elements, other instances and comparisons.
 * writeSettings and readSettings map each field to an attribute, and both make the element they
 * touch the cached savedConf, which getSavedConf and resetSavedConf otherwise build from the
 * fields. sameAs compares a subset of the settings, each gated by isSettingComparable, while
 * copyFrom and copyTo transfer overlapping but different subsets. The ProfilerConfig instance
 * looked up in the constructor supplies session ids.
 */
package com.zendeno.settings;

import com.welneria.framework.selection.Keyed;
import com.welneria.framework.selection.Named;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.comm.command.TimeType;
import com.zendeno.core.recording.tree.AllocTreeCollection;
import com.zendeno.export.AppSettings;

import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

public class ProfilingSessionConfig extends PathListSupport implements Named, Keyed
{
	/**
	 * Element name used when getSavedConf or resetSavedConf build a fresh snapshot of these
	 * settings.
	 */
	private static final String SAVED_SESSION_KEY = "savedSessionConf";
	private static final String NAME_KEY = "name";

	/**
	 * These names are the attribute keys in saved XML, shared by writeSettings and readSettings;
	 * renaming one makes values saved under the old name fall back to the current field value when
	 * read.
	 */
	private static final String RECORD_ARRAY_ALLOC_KEY = "recordArrayAlloc";
	private static final String INSTRUMENT_NATIVE_METHODS_KEY = "instrumentNativeMethods";

	private static final String ENABLE_TRIGGERS_KEY = "enableTriggersOnStartup";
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
    private static final String THREAD_RESOLVED_CALL_SITES_KEY = "threadResolvedCallSites";
    private static final String SPLITTING_CAP_KEY = "splittingCap";

    /**
     * Used both as attribute names read by readAllocationFlags and as keys of allocationFlags;
     * writeSettings writes neither attribute.
     */
    public static final String DISABLE_ALLOCATIONS_MONITOR_KEY = "disableAllocationsMonitor";
    public static final String ENABLE_ALLOC_CLASS_RESOLUTION_KEY = "enableAllocClassResolution";

    /**
     * Filled by the constructor; if that lookup fails with NullPointerException, sessionDetails
     * stays null, and sessionHelper is null too when getInstance returned null.
     */
    protected AppSettings sessionDetails;
	protected ProfilerConfig sessionHelper;

	/**
	 * XML snapshot of these settings: the last element passed to writeSettings or readSettings, or
	 * one built lazily by getSavedConf.
	 */
	private Element savedConf;

	/**
	 * An empty id is replaced by the helper's nextSessionId during readSettings when a helper is
	 * available.
	 */
	private String sessionId = "";
	/**
	 * Empty by default; getName and toString return it unchanged.
	 */
	private String sessionName = "";

	/**
	 * Both periods are persisted and passed on by copyTo, but sameAs does not compare them and
	 * copyFrom leaves them unchanged.
	 */
	private int autoUpdatePeriodLong = 5;
	private int autoUpdatePeriodShort = 2;

    /**
     * Optional flags taken from the two allocation attributes, keyed by the public key constants;
     * rebuilt on every readSettings.
     */
    private Map<String, Boolean> allocationFlags;

    // extra parameters for debugging
	private String libraryDebugParameters = "";

	// CPU profiling settings
	private TimeType timeType = TimeType.ELAPSED;
	private boolean disableCPUProfiling = false;
	private boolean disableMonitorContentions = false;
	/**
	 * Persisted by writeSettings and readSettings, but not compared by sameAs nor copied by
	 * copyFrom or copyTo.
	 */
	private boolean enableTriggersOnStartup = true;
	private MethodRecordingType instrumentationType = MethodRecordingType.SAMPLING;
	private boolean samplingNoFilters = false;
	private boolean lineNumbers = false;
    /**
     * When read, this also takes a value from the attribute samplingAnnotationCallStacks if the
     * main key is absent.
     */
    private boolean samplingPayloadCallStacks = true;
    /**
     * Stored under the literal attribute annotateCustomPayloads; copied by copyFrom but not by
     * copyTo.
     */
    private boolean annotateCustomPayloads = false;
    private boolean componentDetection = true;

    // heap profiling settings
	private boolean chronoHeap = false;

	// recording settings
	private boolean allUrls = false;
	private int payloadCap = 50;
	/**
	 * Persisted under the attribute name perThreadEventCap rather than its field name.
	 */
	private int eventCap = 8192;
	private int descriptorCap = 8192;

    // allocation settings
	private AllocTreeCollection allocTreeRecordingType = AllocTreeCollection.LIVE_ONLY;

    // thread page settings
	private int hotspotPayloadCap = 16384;
	private boolean retainStackForHotspotConsolidation = false;
	private boolean showSystemThreads = false;
    private boolean utilConcurrentHandling = true;

    // advanced
	private int samplingFrequency = 5;
    private int exceptionalCap = 5;
    private int exceptionalTimeType = 4;
    private boolean autoTuneInstrumentation = true;
    private int autoTuneMinPerMille = 10;
    private int autoTuneMaxAverage = 100;
    private int splittingCap = 128;
    /**
     * Saved and passed on by copyTo, while sameAs ignores it and copyFrom leaves it unchanged.
     */
    private boolean recordArrayAlloc = true;
    private boolean instrumentNativeMethods = true;
    private boolean threadResolvedCallSites = false;

    public ProfilingSessionConfig()
    {
        try
        {
            // A NullPointerException from this chain is swallowed so construction still succeeds;
            // readSettings checks sessionHelper for null before using it.
            sessionHelper = ProfilerConfig.getInstance();
            sessionDetails = sessionHelper.getSettingsStore();
        }
        catch (NullPointerException e)
        {
        }
        // Created outside the try, so the map exists even when the lookup above failed.
        allocationFlags = new HashMap<String, Boolean>();
    }

    /**
     * Replaces the id with one generated by the helper, passing the flag straight through;
     * sessionHelper must be non-null here.
     */
    public void updateSessionId(boolean forceOverwriting)
    {
        sessionId = sessionHelper.generateId(forceOverwriting);
    }

    /**
     * Rebuilds the snapshot from the current fields, dropping whatever element writeSettings or
     * readSettings cached earlier.
     */
    public void resetSavedConf()
	{
		savedConf = null;
		savedConf = new Element(SAVED_SESSION_KEY);
		writeSettings(savedConf);
	}

	/**
	 * Builds a snapshot only on first use; once cached, later field changes are not reflected
	 * until resetSavedConf or another writeSettings or readSettings call.
	 */
	public Element getSavedConf()
	{
		if (savedConf == null)
		{
			savedConf = new Element(SAVED_SESSION_KEY);
			writeSettings(savedConf);
		}
		return savedConf;
	}

    /**
     * Returns the live map, so a caller's changes show up here and are erased by the next
     * readSettings.
     */
    public Map<String, Boolean> getAllocationFlags()
    {
        return allocationFlags;
    }

    /**
     * The session id serves as the selection key, so it is empty until it is set, generated or
     * read.
     */
    @Override
	public String getKey()
	{
		return sessionId;
	}

    /**
     * Sets the id as given; an empty value stays until readSettings or updateSessionId replaces
     * it.
     */
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    @Override
    public String getName()
	{
		return sessionName;
	}

    @Override
    public void setName(String name)
	{
		// Also changes what toString shows.
		this.sessionName = name;
	}

    public int getAutoUpdatePeriodLong()
    {
        return autoUpdatePeriodLong;
    }

    public void setAutoUpdatePeriodLong(int autoUpdatePeriodLong)
    {
        this.autoUpdatePeriodLong = autoUpdatePeriodLong;
    }

    public int getAutoUpdatePeriodShort()
    {
        return autoUpdatePeriodShort;
    }

    public void setAutoUpdatePeriodShort(int autoUpdatePeriodShort)
    {
        this.autoUpdatePeriodShort = autoUpdatePeriodShort;
    }

    public String getLibraryDebugParameters()
    {
        return libraryDebugParameters;
    }

    public void setLibraryDebugParameters(String libraryDebugParameters)
    {
        this.libraryDebugParameters = libraryDebugParameters;
    }

    public int getSplittingCap()
    {
        return splittingCap;
    }

    public void setSplittingCap(int splittingCap)
    {
        this.splittingCap = splittingCap;
    }

    public int getExceptionalCap()
    {
        return exceptionalCap;
    }

    public void setExceptionalCap(int exceptionalCap)
    {
        this.exceptionalCap = exceptionalCap;
    }

    public int getExceptionalTimeType()
    {
        return exceptionalTimeType;
    }

    public void setExceptionalTimeType(int exceptionalTimeType)
    {
        this.exceptionalTimeType = exceptionalTimeType;
    }

    public boolean isSamplingPayloadCallStacks()
    {
        return samplingPayloadCallStacks;
    }

    public void setSamplingPayloadCallStacks(boolean samplingPayloadCallStacks)
    {
        this.samplingPayloadCallStacks = samplingPayloadCallStacks;
    }

    public int getAutoTuneMinPerMille()
    {
        return autoTuneMinPerMille;
    }

    public void setAutoTuneMinPerMille(int autoTuneMinPerMille)
    {
        this.autoTuneMinPerMille = autoTuneMinPerMille;
    }

    public int getAutoTuneMaxAverage()
    {
        return autoTuneMaxAverage;
    }

    public void setAutoTuneMaxAverage(int autoTuneMaxAverage)
    {
        this.autoTuneMaxAverage = autoTuneMaxAverage;
    }

    public boolean isAutoTuneInstrumentation()
    {
        return autoTuneInstrumentation;
    }

    public void setAutoTuneInstrumentation(boolean autoTuneInstrumentation)
    {
        this.autoTuneInstrumentation = autoTuneInstrumentation;
    }

    public void setRecordArrayAlloc(boolean recordArrayAlloc)
    {
        this.recordArrayAlloc = recordArrayAlloc;
    }

    public boolean isRecordArrayAlloc()
    {
        return recordArrayAlloc;
    }

    public boolean isInstrumentNativeMethods()
    {
        return instrumentNativeMethods;
    }

    public void setInstrumentNativeMethods(boolean instrumentNativeMethods)
    {
        this.instrumentNativeMethods = instrumentNativeMethods;
    }

    public boolean isUtilConcurrentHandling()
    {
        return utilConcurrentHandling;
    }

    public void setUtilConcurrentHandling(boolean utilConcurrentHandling)
    {
        this.utilConcurrentHandling = utilConcurrentHandling;
    }

    public boolean isThreadResolvedCallSites()
    {
        return threadResolvedCallSites;
    }

    public void setThreadResolvedCallSites(boolean threadResolvedCallSites)
    {
        this.threadResolvedCallSites = threadResolvedCallSites;
    }

    public boolean isShowSystemThreads()
	{
		return showSystemThreads;
	}

	public void setShowSystemThreads(boolean showSystemThreads)
	{
		this.showSystemThreads = showSystemThreads;
	}

	public int getPayloadCap()
	{
		return payloadCap;
	}

	public void setPayloadCap(int payloadCap)
	{
		this.payloadCap = payloadCap;
	}

	public int getEventCap()
	{
		return eventCap;
	}

	public void setEventCap(int eventCap)
	{
		this.eventCap = eventCap;
	}

	public int getDescriptorCap() {
		return descriptorCap;
	}

	public void setDescriptorCap(int descriptorCap) {
		this.descriptorCap = descriptorCap;
	}

    public int getHotspotPayloadCap()
	{
		return hotspotPayloadCap;
	}

	public void setHotspotPayloadCap(int hotspotPayloadCap)
	{
		this.hotspotPayloadCap = hotspotPayloadCap;
	}

	public boolean isRetainStackForHotspotConsolidation()
	{
		return retainStackForHotspotConsolidation;
	}

	public void setRetainStackForHotspotConsolidation(
			boolean retainStackForHotspotConsolidation)
	{
		this.retainStackForHotspotConsolidation = retainStackForHotspotConsolidation;
	}

	public boolean isAllUrls()
	{
		return allUrls;
	}

	public void setAllUrls(boolean allUrls)
	{
		this.allUrls = allUrls;
	}

	public boolean isChronoHeap()
	{
		return chronoHeap;
	}

	public void setChronoHeap(boolean chronoHeap)
	{
		this.chronoHeap = chronoHeap;
	}

	public void setDisableCPUProfiling(boolean disableCPUProfiling)
	{
		this.disableCPUProfiling = disableCPUProfiling;
	}

    public boolean isDisableCPUProfiling()
	{
		return this.disableCPUProfiling;
	}

    public boolean isEnableTriggersOnStartup()
	{
		return enableTriggersOnStartup;
	}

	public void setEnableTriggersOnStartup(boolean enableTriggersOnStartup)
	{
		this.enableTriggersOnStartup = enableTriggersOnStartup;
	}

    public boolean isDisableMonitorContentions()
	{
		return disableMonitorContentions;
	}
	
	public boolean isLineNumbers()
	{
		return lineNumbers;
	}

	public void setLineNumbers(boolean lineNumbers)
	{
		this.lineNumbers = lineNumbers;
	}

	public void setDisableMonitorContentions(boolean disableMonitorContentions)
	{
		this.disableMonitorContentions = disableMonitorContentions;
	}

	public TimeType getTimeType()
	{
		return timeType;
	}

	public void setTimeType(TimeType timeType)
	{
		this.timeType = timeType;
	}

    public MethodRecordingType getInstrumentationType()
	{
		return instrumentationType;
	}

    public void setInstrumentationType(MethodRecordingType instrumentationType)
	{
		this.instrumentationType = instrumentationType;
	}

    public boolean isSamplingNoFilters()
	{
		return samplingNoFilters;
	}

    public void setSamplingNoFilters(boolean noRedefinition)
	{
		this.samplingNoFilters = noRedefinition;
	}

    public int getSamplingFrequency()
	{
		return samplingFrequency;
	}

    public void setSamplingFrequency(int samplingFrequency)
	{
		this.samplingFrequency = samplingFrequency;
	}

    public boolean isComponentDetection()
	{
		return componentDetection;
	}

    public void setComponentDetection(boolean componentDetection)
	{
		this.componentDetection = componentDetection;
	}

    public AllocTreeCollection getAllocTreeRecordingType()
	{
		return allocTreeRecordingType;
	}

    public void setAllocTreeRecordingType(AllocTreeCollection enabled)
	{
		this.allocTreeRecordingType = enabled;
	}

    public boolean isAnnotateCustomPayloads()
    {
        return annotateCustomPayloads;
    }

    public void setAnnotateCustomPayloads(boolean annotateCustomPayloads)
    {
        this.annotateCustomPayloads = annotateCustomPayloads;
    }

    /**
     * True only when every listed setting is equal and isSettingComparable accepts its name; a
     * false from isSettingComparable makes the whole result false rather than skipping that
     * setting. Identity, update periods, libraryDebugParameters, recordArrayAlloc,
     * enableTriggersOnStartup and allocationFlags are not compared, so e.g. configs differing only
     * in recordArrayAlloc are sameAs, while payloadCap 50 against 60 is not.
     */
    public boolean sameAs(Object other)
	{
		// instanceof also rejects null, so sameAs(null) is false.
		if (!(other instanceof ProfilingSessionConfig))
		{
			return false;
		}

		ProfilingSessionConfig intConfig = (ProfilingSessionConfig) other;

		// The && chain stops at the first mismatch; some settings are checked under names unlike
		// their fields, e.g. samplingFrequency as callStackSamplingMilliSecs and
		// componentDetection as componentDetectionEnabled, and an override of isSettingComparable
		// must use those names.
		return
				(componentDetection == intConfig.componentDetection
						&& isSettingComparable("componentDetectionEnabled"))
				&&
				(timeType == intConfig.timeType
						&& isSettingComparable("timeType"))
				&&
				(disableCPUProfiling == intConfig.disableCPUProfiling
						&& isSettingComparable("disableCPUProfiling"))
				&&
				(allocTreeRecordingType == intConfig.allocTreeRecordingType
						&& isSettingComparable("allocTreeRecordingType"))
				&&
				(showSystemThreads == intConfig.showSystemThreads
						&& isSettingComparable("showSystemThreads"))
                &&
                (utilConcurrentHandling == intConfig.utilConcurrentHandling
                        && isSettingComparable("showSystemThreads"))
                &&
                (disableMonitorContentions == intConfig.disableMonitorContentions
                        && isSettingComparable("disableMonitorContentions"))
                &&
                (instrumentationType == intConfig.instrumentationType
						&& isSettingComparable("instrumentationType"))
                &&
                (samplingNoFilters == intConfig.samplingNoFilters
						&& isSettingComparable("samplingNoFilters"))
                &&
                (lineNumbers == intConfig.lineNumbers && isSettingComparable("lineNumbers"))
                &&
				(samplingFrequency == intConfig.samplingFrequency
						&& isSettingComparable("callStackSamplingMilliSecs"))
				&&
				(chronoHeap == intConfig.chronoHeap
						&& isSettingComparable("chronoHeap"))
                &&
                (allUrls == intConfig.allUrls
						&& isSettingComparable("allUrls"))
				&&
				(payloadCap == intConfig.payloadCap
						&& isSettingComparable("payloadCap"))
				&&
				(eventCap == intConfig.eventCap
						&& isSettingComparable("eventCap"))
				&&
				(descriptorCap == intConfig.descriptorCap
						&& isSettingComparable("descriptorCap"))
				&&
				(hotspotPayloadCap == intConfig.hotspotPayloadCap
						&& isSettingComparable("hotspotPayloadCap"))
				&&
				(retainStackForHotspotConsolidation == intConfig.retainStackForHotspotConsolidation
						&& isSettingComparable("retainStackForHotspotConsolidation"))
                &&
                (splittingCap == intConfig.splittingCap
                        && isSettingComparable("splittingCap"))
                && (exceptionalCap == intConfig.exceptionalCap
                        && isSettingComparable("exceptionalCap"))
                && (exceptionalTimeType == intConfig.exceptionalTimeType
                        && isSettingComparable("exceptionalTimeType"))
                && (autoTuneMinPerMille == intConfig.autoTuneMinPerMille
                        && isSettingComparable("autoTuneMinPerMille"))
                && (autoTuneMaxAverage == intConfig.autoTuneMaxAverage
                        && isSettingComparable("autoTuneMaxAverage"))
                &&
                (samplingPayloadCallStacks == intConfig.samplingPayloadCallStacks
                        && isSettingComparable("samplingPayloadCallStacks"))
                &&
                (instrumentNativeMethods == intConfig.instrumentNativeMethods
                        && isSettingComparable("instrumentNativeMethods"))
                &&
                (threadResolvedCallSites == intConfig.threadResolvedCallSites
                        && isSettingComparable("threadResolvedCallSites"))
                &&
                (autoTuneInstrumentation == intConfig.autoTuneInstrumentation
                        && isSettingComparable("autoTuneInstrumentation"))
                &&
                (annotateCustomPayloads == intConfig.annotateCustomPayloads
                        && isSettingComparable("annotateCustomPayloads"))
                ;
	}

	/**
	 * Hook consulted by sameAs for each setting; this base version accepts every name, and
	 * returning false for any name makes sameAs false.
	 */
	protected boolean isSettingComparable(String name)
	{
		return true;
	}

	/**
	 * Prints each listed pair to standard error whether or not the values differ, this object
	 * labelled int and the argument ext; it covers fewer settings than sameAs compares.
	 */
	protected void logDifferences(ProfilingSessionConfig intConfig)
	{
		System.err.println("allUrls: int: " + allUrls + " ext: " + intConfig.allUrls);
		System.err.println("payloadCap: int: " + payloadCap + " ext: " + intConfig.payloadCap);
		System.err.println("eventCap: int: " + eventCap + " ext: " + intConfig.eventCap);
		System.err.println("descriptorCap: int: " + descriptorCap + " ext: " + intConfig.descriptorCap);
		System.err.println("hotspotPayloadCap: int: " + hotspotPayloadCap + " ext: " + intConfig.hotspotPayloadCap);
		System.err.println("retainStackForHotspotConsolidation: int: " + retainStackForHotspotConsolidation + " ext: " + intConfig.retainStackForHotspotConsolidation);
		System.err.println("chronoHeap: int: " + chronoHeap + " ext: " + intConfig.chronoHeap);
		System.err.println("timeType: int: " + timeType + " ext: " + intConfig.timeType);
		System.err.println("componentDetectionEnabled: int: " + componentDetection + " ext: " + intConfig.componentDetection);
		System.err.println("disableCPUProfiling: int: " + disableCPUProfiling + " ext: " + intConfig.disableCPUProfiling);
		System.err.println("allocTreeRecordingType: int: " + allocTreeRecordingType + " ext: " + intConfig.allocTreeRecordingType);
		System.err.println("disableMonitorContentions: int: " + disableMonitorContentions + " ext: " + intConfig.disableMonitorContentions);
		System.err.println("instrumentationType: int: " + instrumentationType + " ext: " + intConfig.instrumentationType);
		System.err.println("samplingNoFilters: int: " + samplingNoFilters + " ext: " + intConfig.samplingNoFilters);
		System.err.println("callStackSamplingMilliSecs: int: " + samplingFrequency + " ext: " + intConfig.samplingFrequency);
		System.err.println("showSystemThreads: int: " + showSystemThreads + " ext: " + intConfig.showSystemThreads);
        System.err.println("utilConcurrentHandling: int: " + utilConcurrentHandling + " ext: " + intConfig.utilConcurrentHandling);
        System.err.println("threadResolvedCallSites: int: " + threadResolvedCallSites + " ext: " + intConfig.threadResolvedCallSites);
        System.err.println("instrumentNativeMethods: int: " + instrumentNativeMethods + " ext: " + intConfig.instrumentNativeMethods);
	}

	/**
	 * Assigns config's values to the fields directly, so no setter runs, unlike copyTo; session id
	 * and name, the update periods, libraryDebugParameters, recordArrayAlloc,
	 * enableTriggersOnStartup and allocationFlags keep their current values.
	 */
	public void copyFrom(ProfilingSessionConfig config)
	{
        instrumentationType = config.instrumentationType;
		samplingNoFilters = config.samplingNoFilters;
		samplingFrequency = config.samplingFrequency;
		allUrls = config.allUrls;
		payloadCap = config.payloadCap;
		eventCap = config.eventCap;
        descriptorCap = config.descriptorCap;
		hotspotPayloadCap = config.hotspotPayloadCap;
		retainStackForHotspotConsolidation = config.retainStackForHotspotConsolidation;
		chronoHeap = config.chronoHeap;
        lineNumbers = config.lineNumbers;
		disableCPUProfiling = config.disableCPUProfiling;
        allocTreeRecordingType = config.allocTreeRecordingType;
        disableMonitorContentions = config.disableMonitorContentions;
        componentDetection = config.componentDetection;
        showSystemThreads = config.showSystemThreads;
        utilConcurrentHandling = config.utilConcurrentHandling;
        splittingCap = config.splittingCap;
        exceptionalCap = config.exceptionalCap;
        exceptionalTimeType = config.exceptionalTimeType;
        autoTuneInstrumentation = config.autoTuneInstrumentation;
        autoTuneMaxAverage = config.autoTuneMaxAverage;
        autoTuneMinPerMille = config.autoTuneMinPerMille;
        samplingPayloadCallStacks = config.samplingPayloadCallStacks;
        threadResolvedCallSites = config.threadResolvedCallSites;
        instrumentNativeMethods = config.instrumentNativeMethods;
        annotateCustomPayloads = config.annotateCustomPayloads;
    }

    /**
     * Writes each persisted setting as an attribute of element and makes element the cached
     * savedConf, so later getSavedConf calls return this same element.
     */
    @Override
	public void writeSettings(Element element)
	{
		savedConf = element;
        // String values go to the inherited String writer, since PathListSupport declares no
        // String overload of writeAttribute.
        writeAttribute(element, ID_KEY, sessionId);
		writeAttribute(element, NAME_KEY, sessionName);
        // Type settings are stored by getId and restored with fromId in readSettings, so changing
        // an id makes saved values map to a different type.
        writeAttribute(element, INSTRUMENTATION_TYPE_KEY, instrumentationType.getId());
		writeAttribute(element, SAMPLING_NO_FILTERS_KEY, samplingNoFilters);
        writeAttribute(element, LINE_NUMBERS_KEY, lineNumbers);
        writeAttribute(element, SAMPLING_FREQUENCY_KEY, samplingFrequency);
		writeAttribute(element, TIME_TYPE_KEY, timeType.getId());
		writeAttribute(element, DISABLE_CPU_PROFILING_KEY, disableCPUProfiling);
        writeAttribute(element, RECORD_ARRAY_ALLOC_KEY, recordArrayAlloc);
        writeAttribute(element, INSTRUMENT_NATIVE_METHODS_KEY, instrumentNativeMethods);
        writeAttribute(element, ENABLE_TRIGGERS_KEY, enableTriggersOnStartup);
		writeAttribute(element, ALLOC_TREE_RECORDING_TYPE_KEY, allocTreeRecordingType.getId());
		writeAttribute(element, DISABLE_MONITOR_CONTENTIONS_KEY, disableMonitorContentions);
		writeAttribute(element, COMPONENT_DETECTION_KEY, componentDetection);
		writeAttribute(element, CHRONO_HEAP_KEY, chronoHeap);
        writeAttribute(element, AUTO_UPDATE_PERIOD_LONG_KEY, autoUpdatePeriodLong);
        writeAttribute(element, AUTO_UPDATE_PERIOD_SHORT_KEY, autoUpdatePeriodShort);
		writeAttribute(element, ALL_URLS_KEY, allUrls);
		// These keys are string literals rather than constants, and readSettings uses the same
		// strings; e.g. a default config stores eventCap 8192 under perThreadEventCap.
		writeAttribute(element, "payloadCap", payloadCap);
		writeAttribute(element, "perThreadEventCap", eventCap);
		writeAttribute(element, "descriptorCap", descriptorCap);
		writeAttribute(element, "hotspotPayloadCap", hotspotPayloadCap);
		writeAttribute(element, "retainStackForHotspotConsolidation", retainStackForHotspotConsolidation);
		writeAttribute(element, SHOW_SYSTEM_THREADS_KEY, showSystemThreads);
        writeAttribute(element, UTIL_CONCURRENT_HANDLING_KEY, utilConcurrentHandling);
        writeAttribute(element, LIBRARY_DEBUG_PARAMETERS_KEY, libraryDebugParameters);
        writeAttribute(element, SPLITTING_CAP_KEY, splittingCap);
        writeAttribute(element, EXCEPTIONAL_CAP_KEY, exceptionalCap);
        writeAttribute(element, EXCEPTIONAL_TIME_TYPE_KEY, exceptionalTimeType);
        writeAttribute(element, AUTO_TUNE_INSTRUMENTATION_KEY, autoTuneInstrumentation);
        writeAttribute(element, AUTO_TUNE_MAX_AVERAGE_KEY, autoTuneMaxAverage);
        writeAttribute(element, AUTO_TUNE_MIN_PER_MILLE_KEY, autoTuneMinPerMille);
        writeAttribute(element, SAMPLING_PAYLOAD_CALL_STACKS_KEY, samplingPayloadCallStacks);
        writeAttribute(element, THREAD_RESOLVED_CALL_SITES_KEY, threadResolvedCallSites);
        writeAttribute(element, "annotateCustomPayloads", annotateCustomPayloads);
    }

    /**
     * Each read passes the current field as its default, so an attribute missing from element
     * leaves that value unchanged instead of resetting it to the class default; e.g. reading an
     * element with only payloadCap keeps a splittingCap of 256 set earlier. element also becomes
     * the cached savedConf.
     */
    @Override
	public void readSettings(Element element)
	{
		savedConf = element;
        sessionId = readStringAttribute(element, ID_KEY, sessionId);
		// An id that is empty after reading, from a fresh config with no id attribute or an empty
		// one in the XML, is replaced by nextSessionId(); without a helper it stays empty.
		if (sessionId.length() == 0 && sessionHelper != null)
		{
			sessionId = sessionHelper.nextSessionId();
		}
		sessionName = readStringAttribute(element, NAME_KEY, sessionName);
        // fromId receives the stored id, or the current type's id when the attribute is missing.
        instrumentationType = MethodRecordingType.fromId(
                readAttribute(element, INSTRUMENTATION_TYPE_KEY, instrumentationType.getId()));
        samplingNoFilters = readAttribute(element, SAMPLING_NO_FILTERS_KEY, samplingNoFilters);
        lineNumbers = readAttribute(element, LINE_NUMBERS_KEY, lineNumbers);
        samplingFrequency = readAttribute(element, SAMPLING_FREQUENCY_KEY, samplingFrequency);
		timeType = TimeType.fromId(readAttribute(element, TIME_TYPE_KEY, timeType.getId()));
		disableCPUProfiling = readAttribute(element, DISABLE_CPU_PROFILING_KEY, disableCPUProfiling);
        recordArrayAlloc = readAttribute(element, RECORD_ARRAY_ALLOC_KEY, recordArrayAlloc);
        instrumentNativeMethods = readAttribute(element, INSTRUMENT_NATIVE_METHODS_KEY, instrumentNativeMethods);
        enableTriggersOnStartup = readAttribute(element, ENABLE_TRIGGERS_KEY, enableTriggersOnStartup);
        allocTreeRecordingType = AllocTreeCollection.fromId(
				readAttribute(element, ALLOC_TREE_RECORDING_TYPE_KEY, allocTreeRecordingType.getId()));
		disableMonitorContentions = readAttribute(element, DISABLE_MONITOR_CONTENTIONS_KEY, disableMonitorContentions);
		componentDetection = readAttribute(element, COMPONENT_DETECTION_KEY, componentDetection);
		chronoHeap = readAttribute(element, CHRONO_HEAP_KEY, chronoHeap);
		allUrls = readAttribute(element, ALL_URLS_KEY, allUrls);
		payloadCap = readAttribute(element, "payloadCap", payloadCap);
		eventCap = readAttribute(element, "perThreadEventCap", eventCap);
		descriptorCap = readAttribute(element, "descriptorCap", descriptorCap);
		hotspotPayloadCap = readAttribute(element, "hotspotPayloadCap", hotspotPayloadCap);
		retainStackForHotspotConsolidation = readAttribute(element, "retainStackForHotspotConsolidation",
                retainStackForHotspotConsolidation);
        showSystemThreads = readAttribute(element, SHOW_SYSTEM_THREADS_KEY, showSystemThreads);
        utilConcurrentHandling = readAttribute(element, UTIL_CONCURRENT_HANDLING_KEY, utilConcurrentHandling);
        splittingCap = readAttribute(element, SPLITTING_CAP_KEY, splittingCap);
        exceptionalCap = readAttribute(element, EXCEPTIONAL_CAP_KEY, exceptionalCap);
        exceptionalTimeType = readAttribute(element, EXCEPTIONAL_TIME_TYPE_KEY, exceptionalTimeType);
        autoTuneInstrumentation = readAttribute(element, AUTO_TUNE_INSTRUMENTATION_KEY, autoTuneInstrumentation);
        autoTuneMaxAverage = readAttribute(element, AUTO_TUNE_MAX_AVERAGE_KEY, autoTuneMaxAverage);
        autoTuneMinPerMille = readAttribute(element, AUTO_TUNE_MIN_PER_MILLE_KEY, autoTuneMinPerMille);
        // Reads samplingAnnotationCallStacks first and then the main key, so the main key wins
        // when both exist; e.g. samplingAnnotationCallStacks="false" alone gives false, and adding
        // samplingPayloadCallStacks="true" gives true.
        samplingPayloadCallStacks = readAttribute(element, "samplingAnnotationCallStacks", samplingPayloadCallStacks);
        samplingPayloadCallStacks = readAttribute(element, SAMPLING_PAYLOAD_CALL_STACKS_KEY, samplingPayloadCallStacks);
        // Read as a string, so a missing attribute keeps the current text, empty by default.
        libraryDebugParameters = readStringAttribute(element, LIBRARY_DEBUG_PARAMETERS_KEY, libraryDebugParameters);
        autoUpdatePeriodLong = readAttribute(element, AUTO_UPDATE_PERIOD_LONG_KEY, autoUpdatePeriodLong);
        autoUpdatePeriodShort = readAttribute(element, AUTO_UPDATE_PERIOD_SHORT_KEY, autoUpdatePeriodShort);
        threadResolvedCallSites = readAttribute(element, THREAD_RESOLVED_CALL_SITES_KEY, threadResolvedCallSites);
        annotateCustomPayloads = readAttribute(element, "annotateCustomPayloads", annotateCustomPayloads);

        // Runs last and rebuilds allocationFlags from this element alone.
        readAllocationFlags(element);
    }

    /**
     * Clears the map first, so flags from an earlier read do not carry over when their attributes
     * are absent now.
     */
    private void readAllocationFlags(Element element)
    {
        allocationFlags.clear();

        String disableAllocationsMonitor = element.getAttributeValue(DISABLE_ALLOCATIONS_MONITOR_KEY);
        // Added only when the value is exactly "true"; any other value, or no attribute, leaves
        // the key out of the map.
        if (disableAllocationsMonitor != null && disableAllocationsMonitor.equals("true"))
            allocationFlags.put(DISABLE_ALLOCATIONS_MONITOR_KEY, Boolean.TRUE);

        String enableAcr = element.getAttributeValue(ENABLE_ALLOC_CLASS_RESOLUTION_KEY);
        // Added whenever the attribute is present: TRUE for "true", FALSE for anything else, e.g.
        // "TRUE" or "yes".
        if (enableAcr != null)
            allocationFlags.put(ENABLE_ALLOC_CLASS_RESOLUTION_KEY, enableAcr.equals("true") ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Shows only the session name, so an unnamed config prints as an empty string.
     */
    @Override
	public String toString()
	{
		return sessionName;
	}

	/**
	 * Pushes settings into config through its setters, so a subclass's overridden setters see each
	 * value; session id and name, enableTriggersOnStartup, annotateCustomPayloads and
	 * allocationFlags are not transferred.
	 */
	public void copyTo(ProfilingSessionConfig config)
	{
		config.setAutoUpdatePeriodLong(autoUpdatePeriodLong);
        config.setAutoUpdatePeriodShort(autoUpdatePeriodShort);
        config.setLibraryDebugParameters(libraryDebugParameters);
		config.setAllocTreeRecordingType(allocTreeRecordingType);
		config.setShowSystemThreads(showSystemThreads);
        config.setUtilConcurrentHandling(utilConcurrentHandling);
		config.setDisableCPUProfiling(disableCPUProfiling);
		config.setDisableMonitorContentions(disableMonitorContentions);
		config.setTimeType(timeType);
		config.setInstrumentationType(instrumentationType);
        config.setSamplingFrequency(samplingFrequency);
        config.setSamplingNoFilters(samplingNoFilters);
        config.setLineNumbers(lineNumbers);
		config.setComponentDetection(componentDetection);
		config.setChronoHeap(chronoHeap);
		config.setAllUrls(allUrls);
		config.setPayloadCap(payloadCap);
		config.setEventCap(eventCap);
		config.setDescriptorCap(descriptorCap);
		config.setHotspotPayloadCap(hotspotPayloadCap);
		config.setRetainStackForHotspotConsolidation(retainStackForHotspotConsolidation);
        config.setSplittingCap(splittingCap);
        config.setExceptionalCap(exceptionalCap);
        config.setExceptionalTimeType(exceptionalTimeType);
        config.setAutoTuneInstrumentation(autoTuneInstrumentation);
        config.setAutoTuneMaxAverage(autoTuneMaxAverage);
        config.setAutoTuneMinPerMille(autoTuneMinPerMille);
        config.setRecordArrayAlloc(recordArrayAlloc);
        config.setInstrumentNativeMethods(instrumentNativeMethods);
        config.setSamplingPayloadCallStacks(samplingPayloadCallStacks);
        config.setThreadResolvedCallSites(threadResolvedCallSites);
	}
}
