/*
 * Converts a saved session between an XML element and in-memory settings. readFromElement copies
 * attributes into its own fields and the wrapped ProfilingSettings. It then rebuilds the
 * annotation map from an annotations child and the allocation flags from two extra attributes.
 * writeToElement does the reverse for everything except those two flag attributes. Both methods
 * make the element they were given the cached one that getElement returns. copyTo moves every
 * setting but the identity onto another instance.
 */
package com.zendeno.frontend.classpath;

import com.zendeno.config.ConfigManager;
import com.A.A.B.chooser.Identified;
import com.A.A.B.chooser.Named;
import com.zendeno.core.comm.profiling.AllocationMode;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.core.comm.profiling.CpuTimeMode;
import com.zendeno.core.comm.profiling.InstrumentationType;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.model.ConfigNode;
import com.zendeno.frontend.config.jvm.JvmRegistry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * Saved session settings that round-trip through a "savedSessionConf" XML element. Most profiling
 * options are held in the wrapped ProfilingSettings; this class adds identity, start state,
 * refresh periods and comment fields.
 */
public class SessionConfig extends ConfigNode implements Named, Identified {

    /**
     * Name of the root element built by getElement and resetElement; readFromElement does not
     * check the name of the element it is handed.
     */
    private static final String ROOT_ELEMENT = "savedSessionConf";
    
    private static final String NAME_ATTR = "name";
    
    private static final String START_FROZEN_ATTR = "startFrozen";
    
    private static final String RECORD_CPU_ON_STARTUP_ATTR = "recordCPUOnStartup";
    
    private static final String RECORD_ALLOC_ON_STARTUP_ATTR = "recordAllocOnStartup";
    
    private static final String VM_CANNOT_EXIT_ATTR = "vmCannotExit";
    
    private static final String INSTRUMENTATION_TYPE_ATTR = "instrumentationType";
    
    private static final String SAMPLING_NO_FILTERS_ATTR = "samplingNoFilters";
    
    private static final String LINE_NUMBERS_ATTR = "lineNumbers";
    
    private static final String SAMPLING_FREQUENCY_ATTR = "samplingFrequency";
    
    private static final String MONITOR_BLOCKED_THRESHOLD_ATTR = "monitorBlockedThreshold";
    
    private static final String MONITOR_WAITING_THRESHOLD_ATTR = "monitorWaitingThreshold";
    
    private static final String TIME_TYPE_ATTR = "timeType";
    
    private static final String DISABLE_CPU_PROFILING_ATTR = "disableCPUProfiling";
    
    private static final String ALLOC_TREE_RECORDING_TYPE_ATTR = "allocTreeRecordingType";
    
    private static final String DISABLE_MONITOR_CONTENTIONS_ATTR = "disableMonitorContentions";
    
    private static final String AUTO_UPDATE_PERIOD_LONG_ATTR = "autoUpdatePeriodLong";
    
    private static final String AUTO_UPDATE_PERIOD_SHORT_ATTR = "autoUpdatePeriodShort";
    
    private static final String ID_ATTR = "id";
    
    private static final String COMPONENT_DETECTION_ATTR = "componentDetection";
    
    private static final String URL_RETAINED_PARAMETERS_ATTR = "urlRetainedParameters";
    
    private static final String CHRONO_HEAP_ATTR = "chronoHeap";
    
    private static final String FILTERED_ANNOTATIONS_ATTR = "filteredAnnotations";
    
    private static final String ALL_URLS_ATTR = "allUrls";
    
    private static final String ANNOTATION_CAP_ATTR = "annotationCap";
    
    private static final String SHOW_SYSTEM_THREADS_ATTR = "showSystemThreads";
    
    private static final String LIBRARY_DEBUG_PARAMETERS_ATTR = "libraryDebugParameters";
    
    private static final String UTIL_CONCURRENT_HANDLING_ATTR = "utilConcurrentHandling";
    
    /**
     * Public, unlike most keys here; writeToElement never writes this attribute or the next, and
     * readFromElement only reads them into allocationFlags.
     */
    public static final String DISABLE_ALLOCATIONS_MONITOR_ATTR = "disableAllocationsMonitor";
    
    public static final String ENABLE_ALLOC_CLASS_RESOLUTION_ATTR = "enableAllocClassResolution";
    
    /**
     * Name of the single child element that holds one annotation element per entry in the
     * profiler's annotation map.
     */
    private static final String ANNOTATIONS_ELEMENT = "annotations";
    
    private static final String ANNOTATION_ELEMENT = "annotation";
    
    private static final String TYPE_ATTR = "type";
    
    private static final String ENABLED_ATTR = "enabled";
    
    /**
     * Stays empty until generateId, setSessionId or readFromElement sets it; readFromElement
     * replaces an empty id with a newly generated one.
     */
    private String sessionId = "";
    
    private String sessionName = "";
    
    private boolean startFrozen = false;
    
    /**
     * Created once in the constructor and never replaced; the delegating accessors, both XML
     * methods and copyTo all work on this instance, and getProfilerConfig hands out the same
     * object.
     */
    private ProfilingSettings profilerConfig;
    
    /**
     * These initial values are what a fresh instance keeps when the XML lacks the attributes,
     * because readFromElement passes the current field as readInt's fallback.
     */
    private int autoUpdatePeriodLong = 5;
    
    private int autoUpdatePeriodShort = 2;
    
    private String sessionComment = "";
    
    /**
     * Last element written or read; getElement returns it and builds a new one only while it is
     * null.
     */
    private Element savedElement;
    
    /**
     * Filled only by loadAllocationFlags and keyed by the two public attribute names;
     * getAllocationFlags returns this map itself.
     */
    private Map<String, Boolean> allocationFlags;
    
    private String libraryDebugParams = "";
    
    /**
     * Looked up once from the AppServices singleton at construction and visible to subclasses.
     */
    protected JvmRegistry jvmRegistry;
    
    public SessionConfig() {
        profilerConfig = new ProfilingSettings();
        jvmRegistry = AppServices.getInstance().getJvmRegistry();
        allocationFlags = new HashMap<String, Boolean>();
    }
    
    /**
     * Overwrites any existing id with the next one from the ConfigManager singleton, the same call
     * readFromElement makes when the stored id is empty.
     */
    public void generateId() {
        sessionId = ConfigManager.getInstance().nextId(false);
    }
    
    /**
     * Replaces the cached element with a newly built one so it reflects current values; anyone
     * still holding the Element from an earlier getElement keeps the old content.
     */
    public void resetElement() {
        savedElement = null;
        savedElement = new Element(ROOT_ELEMENT);
        writeToElement(savedElement);
    }
    
    /**
     * Builds the element only on the first call; setter calls made after that do not show up until
     * resetElement, writeToElement or readFromElement runs again.
     */
    public Element getElement() {
        if (savedElement == null) {
            savedElement = new Element(ROOT_ELEMENT);
            writeToElement(savedElement);
        }
        
        return savedElement;
    }
    
    public Map<String, Boolean> getAllocationFlags() {
        return allocationFlags;
    }
    
    public ProfilingSettings getProfilerConfig() {
        return profilerConfig;
    }
    
    public String getId() {
        return sessionId;
    }
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    public String getName() {
        return sessionName;
    }
    
    public void setName(String sessionName) {
        this.sessionName = sessionName;
    }
    
    public void setStartFrozen(boolean startFrozen) {
        this.startFrozen = startFrozen;
    }
    
    public boolean isStartFrozen() {
        return startFrozen;
    }
    
    /**
     * These flags exist only in profilerConfig, so reading and writing them here and through
     * getProfilerConfig touch the same value.
     */
    public void setVmCannotExit(boolean vmCannotExit) {
        profilerConfig.setVmCannotExit(vmCannotExit);
    }
    
    public boolean isVmCannotExit() {
        return profilerConfig.isVmCannotExit();
    }
    
    public void setShowSystemThreads(boolean showSystemThreads) {
        profilerConfig.setShowSystemThreads(showSystemThreads);
    }
    
    public boolean isShowSystemThreads() {
        return profilerConfig.isShowSystemThreads();
    }
    
    public void setUtilConcurrentHandling(boolean utilConcurrentHandling) {
        profilerConfig.setUtilConcurrentHandling(utilConcurrentHandling);
    }
    
    public boolean isUtilConcurrentHandling() {
        return profilerConfig.isUtilConcurrentHandling();
    }
    
    public boolean isDisableCPUProfiling() {
        return profilerConfig.isDisableCpuProfiling();
    }
    
    public void setDisableCPUProfiling(boolean disableCPUProfiling) {
        profilerConfig.setDisableCpuProfiling(disableCPUProfiling);
    }
    
    public boolean isDisableMonitorContentions() {
        return profilerConfig.isDisableMonitorContentions();
    }
    
    public void setDisableMonitorContentions(boolean disableMonitorContentions) {
        profilerConfig.setDisableMonitorContentions(disableMonitorContentions);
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
    
    public String getSessionComment() {
        return sessionComment;
    }
    
    public void setSessionComment(String sessionComment) {
        this.sessionComment = sessionComment;
    }
    
    public String getLibraryDebugParams() {
        return libraryDebugParams;
    }
    
    public void setLibraryDebugParams(String libraryParams) {
        this.libraryDebugParams = libraryParams;
    }
    
    /**
     * Also makes the given element the cached one, so getElement afterwards returns exactly what
     * was written here.
     */
    @Override
    public void writeToElement(Element element) {
        savedElement = element;
        
        writeString(element, ID_ATTR, sessionId);
        writeString(element, NAME_ATTR, sessionName);
        writeBoolean(element, START_FROZEN_ATTR, startFrozen);
        
        writeBoolean(element, RECORD_CPU_ON_STARTUP_ATTR, profilerConfig.isRecordCpuOnStartup());
        writeBoolean(element, VM_CANNOT_EXIT_ATTR, profilerConfig.isVmCannotExit());
        // Enum settings are stored by their numeric getId value; readFromElement maps them back
        // with the matching fromId.
        writeInt(element, INSTRUMENTATION_TYPE_ATTR, profilerConfig.getInstrumentationType().getId());
        writeBoolean(element, SAMPLING_NO_FILTERS_ATTR, profilerConfig.isSamplingNoFilters());
        writeBoolean(element, LINE_NUMBERS_ATTR, profilerConfig.isLineNumbers());
        writeInt(element, SAMPLING_FREQUENCY_ATTR, profilerConfig.getSamplingFrequency());
        writeInt(element, TIME_TYPE_ATTR, profilerConfig.getTimeType().getId());
        writeInt(element, MONITOR_BLOCKED_THRESHOLD_ATTR, profilerConfig.getMonitorBlockedThreshold());
        writeInt(element, MONITOR_WAITING_THRESHOLD_ATTR, profilerConfig.getMonitorWaitingThreshold());
        writeBoolean(element, DISABLE_CPU_PROFILING_ATTR, profilerConfig.isDisableCpuProfiling());
        
        writeBoolean(element, RECORD_ALLOC_ON_STARTUP_ATTR, profilerConfig.isRecordAllocOnStartup());
        writeInt(element, ALLOC_TREE_RECORDING_TYPE_ATTR, profilerConfig.getAllocTreeRecordingType().getId());
        writeBoolean(element, DISABLE_MONITOR_CONTENTIONS_ATTR, profilerConfig.isDisableMonitorContentions());
        
        writeBoolean(element, COMPONENT_DETECTION_ATTR, profilerConfig.isComponentDetection());
        // String.valueOf turns the retained-parameter setting into attribute text, and
        // readFromElement reads it back with readString.
        writeString(element, URL_RETAINED_PARAMETERS_ATTR, String.valueOf(profilerConfig.getUrlRetainedParameters()));
        writeBoolean(element, CHRONO_HEAP_ATTR, profilerConfig.isChronoHeap());
        
        writeInt(element, AUTO_UPDATE_PERIOD_LONG_ATTR, autoUpdatePeriodLong);
        writeInt(element, AUTO_UPDATE_PERIOD_SHORT_ATTR, autoUpdatePeriodShort);
        
        writeBoolean(element, FILTERED_ANNOTATIONS_ATTR, profilerConfig.isFilteredAnnotations());
        writeBoolean(element, ALL_URLS_ATTR, profilerConfig.isAllUrls());
        writeInt(element, ANNOTATION_CAP_ATTR, profilerConfig.getAnnotationCap());
        writeBoolean(element, SHOW_SYSTEM_THREADS_ATTR, profilerConfig.isShowSystemThreads());
        writeBoolean(element, UTIL_CONCURRENT_HANDLING_ATTR, profilerConfig.isUtilConcurrentHandling());
        
        writeString(element, LIBRARY_DEBUG_PARAMETERS_ATTR, libraryDebugParams);
        
        // Adds a new annotations child each time, so the element gets one more child per call.
        appendAnnotations(element);
    }
    
    /**
     * Each value is read with its current value as the fallback argument, so for a missing
     * attribute readString, readBoolean and readInt are given the current value to fall back on.
     * Annotations and allocation flags are instead cleared first and rebuilt only from the
     * element.
     */
    @Override
    public void readFromElement(Element element) {
        savedElement = element;
        
        sessionId = readString(element, ID_ATTR, sessionId);
        // An empty id, whether stored as id="" or left empty by a fresh instance, is replaced
        // right away so the session never ends up with an empty id after a read.
        if (sessionId.length() == 0) {
            sessionId = ConfigManager.getInstance().nextId(false);
        }
        
        sessionName = readString(element, NAME_ATTR, sessionName);
        startFrozen = readBoolean(element, START_FROZEN_ATTR, startFrozen);
        
        profilerConfig.setRecordCpuOnStartup(readBoolean(element, RECORD_CPU_ON_STARTUP_ATTR, profilerConfig.isRecordCpuOnStartup()));
        profilerConfig.setVmCannotExit(readBoolean(element, VM_CANNOT_EXIT_ATTR, profilerConfig.isVmCannotExit()));
        // The stored int is decoded with InstrumentationType.fromId; the current type's id is
        // passed as the fallback.
        profilerConfig.setInstrumentationType(InstrumentationType.fromId(readInt(element, INSTRUMENTATION_TYPE_ATTR, profilerConfig.getInstrumentationType().getId())));
        profilerConfig.setSamplingNoFilters(readBoolean(element, SAMPLING_NO_FILTERS_ATTR, profilerConfig.isSamplingNoFilters()));
        profilerConfig.setLineNumbers(readBoolean(element, LINE_NUMBERS_ATTR, profilerConfig.isLineNumbers()));
        profilerConfig.setSamplingFrequency(readInt(element, SAMPLING_FREQUENCY_ATTR, profilerConfig.getSamplingFrequency()));
        profilerConfig.setTimeType(CpuTimeMode.fromId(readInt(element, TIME_TYPE_ATTR, profilerConfig.getTimeType().getId())));
        profilerConfig.setMonitorBlockedThreshold(readInt(element, MONITOR_BLOCKED_THRESHOLD_ATTR, profilerConfig.getMonitorBlockedThreshold()));
        profilerConfig.setMonitorWaitingThreshold(readInt(element, MONITOR_WAITING_THRESHOLD_ATTR, profilerConfig.getMonitorWaitingThreshold()));
        profilerConfig.setDisableCpuProfiling(readBoolean(element, DISABLE_CPU_PROFILING_ATTR, profilerConfig.isDisableCpuProfiling()));
        
        profilerConfig.setRecordAllocOnStartup(readBoolean(element, RECORD_ALLOC_ON_STARTUP_ATTR, profilerConfig.isRecordAllocOnStartup()));
        profilerConfig.setAllocTreeRecordingType(AllocationMode.fromId(readInt(element, ALLOC_TREE_RECORDING_TYPE_ATTR, profilerConfig.getAllocTreeRecordingType().getId())));
        profilerConfig.setDisableMonitorContentions(readBoolean(element, DISABLE_MONITOR_CONTENTIONS_ATTR, profilerConfig.isDisableMonitorContentions()));
        
        profilerConfig.setComponentDetection(readBoolean(element, COMPONENT_DETECTION_ATTR, profilerConfig.isComponentDetection()));
        profilerConfig.setUrlRetainedParameters(readString(element, URL_RETAINED_PARAMETERS_ATTR, profilerConfig.getUrlRetainedParameters()));
        profilerConfig.setChronoHeap(readBoolean(element, CHRONO_HEAP_ATTR, profilerConfig.isChronoHeap()));
        
        profilerConfig.setFilteredAnnotations(readBoolean(element, FILTERED_ANNOTATIONS_ATTR, profilerConfig.isFilteredAnnotations()));
        profilerConfig.setAllUrls(readBoolean(element, ALL_URLS_ATTR, profilerConfig.isAllUrls()));
        profilerConfig.setAnnotationCap(readInt(element, ANNOTATION_CAP_ATTR, profilerConfig.getAnnotationCap()));
        profilerConfig.setShowSystemThreads(readBoolean(element, SHOW_SYSTEM_THREADS_ATTR, profilerConfig.isShowSystemThreads()));
        profilerConfig.setUtilConcurrentHandling(readBoolean(element, UTIL_CONCURRENT_HANDLING_ATTR, profilerConfig.isUtilConcurrentHandling()));
        
        libraryDebugParams = readString(element, LIBRARY_DEBUG_PARAMETERS_ATTR, libraryDebugParams);
        
        // The refresh periods are plain ints with no range check: a stored 0 or negative value is
        // taken as is.
        autoUpdatePeriodLong = readInt(element, AUTO_UPDATE_PERIOD_LONG_ATTR, autoUpdatePeriodLong);
        autoUpdatePeriodShort = readInt(element, AUTO_UPDATE_PERIOD_SHORT_ATTR, autoUpdatePeriodShort);
        
        // Runs after all attribute reads; the annotations child is read independently of them, and
        // the allocation flags come last.
        readAnnotations(element);
        
        loadAllocationFlags(element);
    }
    
    /**
     * Clears the map first, so flags from an earlier read never survive; an element with neither
     * attribute leaves it empty.
     */
    private void loadAllocationFlags(Element element) {
        allocationFlags.clear();
        String disableAlloc = element.getAttributeValue(DISABLE_ALLOCATIONS_MONITOR_ATTR);
        // Only the exact lowercase text "true" adds an entry; "false", "TRUE" or a missing
        // attribute leave the key absent rather than mapping it to FALSE.
        if (disableAlloc != null && disableAlloc.equals("true")) {
            allocationFlags.put(DISABLE_ALLOCATIONS_MONITOR_ATTR, Boolean.TRUE);
        }
        String enableClassResolution = element.getAttributeValue(ENABLE_ALLOC_CLASS_RESOLUTION_ATTR);
        // Here any present value adds an entry: "true" maps to TRUE and anything else, such as
        // "yes" or "", maps to FALSE; only a missing attribute leaves the key out.
        if (enableClassResolution != null) {
            allocationFlags.put(ENABLE_ALLOC_CLASS_RESOLUTION_ATTR, enableClassResolution.equals("true") ? Boolean.TRUE : Boolean.FALSE);
        }
    }
    
    /**
     * Returns the display name, so a session that was never named prints as the empty string.
     */
    public String toString() {
        return sessionName;
    }
    
    // Annotation ids are stored negated in the XML "type" attribute
    private void appendAnnotations(Element element) {
        Element annotations = new Element(ANNOTATIONS_ELEMENT);
        // The descending comparator fixes the output order: annotation ids {3, 7} become children
        // in the order 7 then 3, with type values "-7" and "-3".
        Map<Integer, Boolean> sortedMap = new TreeMap<Integer, Boolean>(DESCENDING_ORDER);
        sortedMap.putAll(profilerConfig.getAnnotations());
        // Children are collected first and attached in one setContent call, then the container is
        // appended under the given element.
        List<Element> content = new ArrayList<Element>(sortedMap.size());
        for (Map.Entry<Integer, Boolean> entry : sortedMap.entrySet()) {
            Element annotation = new Element(ANNOTATION_ELEMENT);
            int annotationId = entry.getKey();
            writeString(annotation, TYPE_ATTR, String.valueOf(-annotationId));
            // Boolean.toString writes "true" or "false", which readAnnotations reads back through
            // readBoolean.
            writeString(annotation, ENABLED_ATTR, entry.getValue().toString());
            content.add(annotation);
        }
        annotations.setContent(content);
        element.addContent(annotations);
    }
    
    /**
     * Resets through resetAnnotations(true) before reading, so a session without an annotations
     * child ends with the reset state rather than previously loaded entries.
     */
    private void readAnnotations(Element element) {
        profilerConfig.resetAnnotations(true);
        
        Element annotationsElement = element.getChild(ANNOTATIONS_ELEMENT);
        if (annotationsElement == null) {
            return;
        }
        
        @SuppressWarnings("unchecked")
        List<Element> annotations = annotationsElement.getChildren(ANNOTATION_ELEMENT);
        for (Element annotation : annotations) {
            // Negating turns a stored type "-7" back into id 7; a missing type reads as 0, negates
            // to 0 and is skipped, as is an explicit "0".
            int annotationId = -readInt(annotation, TYPE_ATTR, 0);
            if (annotationId == 0) {
                continue;
            }
            // A missing enabled attribute counts as disabled.
            boolean enabled = readBoolean(annotation, ENABLED_ATTR, false);
            profilerConfig.setAnnotationEnabled(annotationId, enabled);
        }
    }
    
    /**
     * Copies settings but not identity: the other session's id, name and allocationFlags stay
     * unchanged, and its cached element is not rebuilt, so call resetElement on it if its XML must
     * match.
     */
    public void copyTo(SessionConfig other) {
        other.setStartFrozen(isStartFrozen());
        other.setAutoUpdatePeriodLong(getAutoUpdatePeriodLong());
        other.setAutoUpdatePeriodShort(getAutoUpdatePeriodShort());
        other.setSessionComment(getSessionComment());
        other.setLibraryDebugParams(getLibraryDebugParams());
        
        // Profiler values are copied field by field through the accessors, so the two sessions
        // keep separate ProfilingSettings objects.
        ProfilingSettings otherConfig = other.getProfilerConfig();
        ProfilingSettings config = getProfilerConfig();
        otherConfig.setAllocTreeRecordingType(config.getAllocTreeRecordingType());
        otherConfig.setShowSystemThreads(config.isShowSystemThreads());
        otherConfig.setUtilConcurrentHandling(config.isUtilConcurrentHandling());
        otherConfig.setDisableCpuProfiling(config.isDisableCpuProfiling());
        otherConfig.setDisableMonitorContentions(config.isDisableMonitorContentions());
        otherConfig.setMonitorBlockedThreshold(config.getMonitorBlockedThreshold());
        otherConfig.setMonitorWaitingThreshold(config.getMonitorWaitingThreshold());
        otherConfig.setTimeType(config.getTimeType());
        otherConfig.setInstrumentationType(config.getInstrumentationType());
        otherConfig.setSamplingFrequency(config.getSamplingFrequency());
        otherConfig.setSamplingNoFilters(config.isSamplingNoFilters());
        otherConfig.setVmCannotExit(config.isVmCannotExit());
        otherConfig.setLineNumbers(config.isLineNumbers());
        otherConfig.setComponentDetection(config.isComponentDetection());
        otherConfig.setUrlRetainedParameters(config.getUrlRetainedParameters());
        otherConfig.setChronoHeap(config.isChronoHeap());
        otherConfig.setFilteredAnnotations(config.isFilteredAnnotations());
        otherConfig.setAllUrls(config.isAllUrls());
        otherConfig.setAnnotationCap(config.getAnnotationCap());
        
        // Passes a new HashMap built from this config's annotations, so this config's own map is
        // never handed to the other session; Integer keys and Boolean values are immutable, so the
        // shallow copy is enough.
        otherConfig.setAnnotations(new HashMap<Integer, Boolean>(config.getAnnotations()));
    }
    
    /**
     * Reverses natural Integer order: compare(3, 7) returns 7.compareTo(3), a positive value, so 7
     * sorts before 3. The field is read only when appendAnnotations runs, after static
     * initialization has finished.
     */
    private static final Comparator<Integer> DESCENDING_ORDER = new Comparator<Integer>() {
        public int compare(Integer i1, Integer i2) {
            return i2.compareTo(i1);
        }
    };
}
