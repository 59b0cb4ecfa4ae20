/*
 * Holds one set of profiler options with their starting defaults, plus a message id and a text
 * payload. Only the message id and a UTF-8 payload come in through readFrom. writeTo sends those
 * two and then the agent id. Every other option lives in memory and is set through the accessors.
 * equalsSettings compares the options field by field, and copyFrom transfers most of them into an
 * existing instance. Annotation switches are kept in a map keyed by negative ids, filled by
 * setDefaultAnnotationFlags or setEnabledAnnotation and read by isAnnotationEnabled.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.Streamable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfilingSettings implements Streamable {

    /**
     * Public defaults; the monitor threshold fields and exceptionalCap below start at these
     * values.
     */
    public static final int DEFAULT_BLOCKED_THRESHOLD = 1000;
    public static final int DEFAULT_WAITING_THRESHOLD = 100000;
    public static final int DEFAULT_EXCEPTIONAL_CAP = 5;

    /**
     * equalsSettings compares it as a set, so order and duplicates are ignored; copyFrom leaves it
     * unchanged.
     */
    private String[] filteredPackages;
    /**
     * writeTo sends it last with writeUTF; equalsSettings and copyFrom leave it out.
     */
    private String agentId; // associated agentId

    /**
     * Each option below keeps this starting value until a setter, or copyFrom for the fields it
     * covers, replaces it.
     */
    private TimeType timeType = TimeType.ELAPSED;
    private int monitorBlockedThreshold = DEFAULT_BLOCKED_THRESHOLD;
    private int monitorWaitingThreshold = DEFAULT_WAITING_THRESHOLD;
    private boolean disableCPUProfiling = false;
    private boolean disableMonitorContentions = false;

    /**
     * These three switches are neither compared by equalsSettings nor copied by copyFrom.
     */
    private boolean recordingEnabled = false;
    private boolean heapDumpEnabled = false;
    private boolean loggingEnabled = true;

    private RecordingType instrumentationType = RecordingType.SAMPLING;
    private boolean samplingNoFilters = false;
    private boolean lineNumbers = false;

    private boolean vmCannotExit = false;

    private boolean componentDetectionEnabled = true;

    /**
     * Starts as an empty string; equalsSettings calls equals on it directly, so it must stay
     * non-null.
     */
    private String urlRetainedParameters = "";

    private boolean chronoHeap = false;
    private boolean filteredAnnotations = false;
    private boolean allUrls = false;
    private int annotationCap = 20;

    private AllocTreeType allocTreeRecordingType = AllocTreeType.LIVE_ONLY;

    private boolean showSystemThreads = false;
    private boolean utilConcurrentHandling = true;


    private int callStackSamplingMilliSecs = 5;

    /**
     * Switches keyed by negative annotation id. The LinkedHashMap keeps insertion order, e.g. -1
     * to -5 after setDefaultAnnotationFlags, until setEnabledAnnotations swaps in another map.
     */
    private Map<Integer, Boolean> enabledAnnotations = new LinkedHashMap<Integer, Boolean>();

    private int exceptionalCap = DEFAULT_EXCEPTIONAL_CAP;
    private int exceptionalTimeType = 4;

    private boolean autoTuneEnabled = true;
    private int autoTuneMinPerMille = 10;
    private int autoTuneMaxAverage = 100;

    /**
     * Null until setPayload or readFrom sets it; writeTo encodes it to bytes, so it must be set
     * before writing.
     */
    private String payload;
    /**
     * The first int in the stream form, both read and written.
     */
    private int messageId;


    /**
     * Reads the message id, then a byte count, then that many bytes, which become payload decoded
     * as UTF-8.
     */
    public void readFrom(DataReader in) throws IOException {
        messageId = in.readInt();
        int length = in.readInt();
        // A negative count cannot be a size. Without this check it would reach the
        // ByteArrayOutputStream constructor below and raise IllegalArgumentException instead of
        // IOException.
        if (length < 0) {
            throw new IOException("Invalid payload length: " + length);
        }
        // Buffers are capped at 8192 bytes and grow only as bytes actually arrive, so a huge
        // declared length allocates little up front; e.g. 20000 is read as 8192, 8192 and 3616. A
        // length of 0 gives a zero-size chunk, skips the loop and leaves payload empty.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // Full pieces reuse chunk; only a shorter last piece gets its own array, so readFully
            // takes exactly n bytes and nothing past the payload.
            byte[] part = n == chunk.length ? chunk : new byte[n];
            in.readFully(part);
            payloadBuffer.write(part, 0, n);
            remaining -= n;
        }
        // Decoding waits until every byte is in, so a multi-byte character split across two chunks
        // still decodes correctly.
        payload = payloadBuffer.toString("UTF-8");
    }


    /**
     * Synchronized on this instance. It writes messageId, then the UTF-8 byte count, the bytes
     * themselves and finally agentId; the first three match what readFrom consumes.
     */
    @Override
    public synchronized void writeTo(DataWriter out) throws IOException {
        out.writeInt(messageId);

        // The prefix is the encoded byte count, not the char count (an "é" counts 2), so readFrom
        // takes back exactly these bytes.
        byte[] payloadBuffer = payload.getBytes("UTF-8");
        out.writeInt(payloadBuffer.length);
        out.write(payloadBuffer);

        out.writeUTF(agentId);
    }


    public void setPayload(String payload) {
        this.payload = payload;
    }


    public String getPayload() {
        return payload;
    }


    public int getMessageId() {
        return messageId;
    }


    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }


    /**
     * Rebuilds the map with exactly five entries, -1 to -5. The first four take enableAll; -5 is
     * always FALSE because toFlag gets false as its recording argument. E.g. enableAll=true gives
     * TRUE for -1..-4 and FALSE for -5, and enableAll=false gives FALSE for all five.
     */
    public void setDefaultAnnotationFlags(boolean enableAll) {
        // Clearing first drops any switches set earlier with setEnabledAnnotation.
        enabledAnnotations.clear();

        enabledAnnotations.put(-1, toFlag(true, enableAll));

        enabledAnnotations.put(-2, toFlag(true, enableAll));

        enabledAnnotations.put(-3, toFlag(true, enableAll));

        enabledAnnotations.put(-4, toFlag(true, enableAll));

        enabledAnnotations.put(-5, toFlag(false, enableAll));
    }


    /**
     * TRUE only when both arguments are true: (true, true) gives TRUE, while (false, true) and
     * (any, false) give FALSE.
     */
    private Boolean toFlag(boolean recording, boolean enabled) {
        if (!enabled) {
            return Boolean.FALSE;
        }

        if (recording) {
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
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


    public boolean isAutoTuneEnabled() {
        return autoTuneEnabled;
    }


    public void setAutoTuneEnabled(boolean autoTuneEnabled) {
        this.autoTuneEnabled = autoTuneEnabled;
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


    public int getAnnotationCap() {
        return annotationCap;
    }


    public void setAnnotationCap(int annotationCap) {
        this.annotationCap = annotationCap;
    }


    public boolean isFilteredAnnotations() {
        return filteredAnnotations;
    }


    public void setFilteredAnnotations(boolean filteredAnnotations) {
        this.filteredAnnotations = filteredAnnotations;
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


    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }


    public void setDisableCPUProfiling(boolean disableCPUProfiling) {
        this.disableCPUProfiling = disableCPUProfiling;
    }


    public boolean isDisableCPUProfiling() {
        return disableCPUProfiling;
    }


    public boolean isHeapDumpEnabled() {
        return heapDumpEnabled;
    }


    public void setHeapDumpEnabled(boolean heapDumpEnabled) {
        this.heapDumpEnabled = heapDumpEnabled;
    }


    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }


    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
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


    /**
     * When true, equalsSettings skips both monitor thresholds.
     */
    public void setDisableMonitorContentions(boolean disableMonitorContentions) {
        this.disableMonitorContentions = disableMonitorContentions;
    }


    /**
     * Returns the stored array itself, so writes to its elements change this object.
     */
    public String[] getFilteredPackages() {
        return filteredPackages;
    }


    /**
     * Keeps the caller's array reference; equalsSettings wraps it with Arrays.asList, so it must
     * be non-null before comparing.
     */
    public void setFilteredPackages(String[] filteredPackages) {
        this.filteredPackages = filteredPackages;
    }


    public TimeType getTimeType() {
        return timeType;
    }


    /**
     * copyFrom leaves this field unchanged.
     */
    public void setTimeType(TimeType timeType) {
        this.timeType = timeType;
    }


    public int getMonitorBlockedThreshold() {
        return monitorBlockedThreshold;
    }


    /**
     * Compared by equalsSettings only while monitor contentions are enabled. copyFrom leaves this
     * and the waiting threshold unchanged.
     */
    public void setMonitorBlockedThreshold(int monitorBlockedThreshold) {
        this.monitorBlockedThreshold = monitorBlockedThreshold;
    }


    public int getMonitorWaitingThreshold() {
        return monitorWaitingThreshold;
    }


    public void setMonitorWaitingThreshold(int monitorWaitingThreshold) {
        this.monitorWaitingThreshold = monitorWaitingThreshold;
    }


    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }


    public boolean isRecordingEnabled() {
        return recordingEnabled;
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


    public void setSamplingNoFilters(boolean samplingNoFilters) {
        this.samplingNoFilters = samplingNoFilters;
    }


    public int getCallStackSamplingMilliSecs() {
        return callStackSamplingMilliSecs;
    }


    public void setCallStackSamplingMilliSecs(int callStackSamplingMilliSecs) {
        this.callStackSamplingMilliSecs = callStackSamplingMilliSecs;
    }


    public boolean isComponentDetectionEnabled() {
        return componentDetectionEnabled;
    }


    public void setComponentDetectionEnabled(boolean componentDetectionEnabled) {
        this.componentDetectionEnabled = componentDetectionEnabled;
    }


    public String getUrlRetainedParameters() {
        return urlRetainedParameters;
    }


    public void setUrlRetainedParameters(String urlRetainedParameters) {
        this.urlRetainedParameters = urlRetainedParameters;
    }


    /**
     * Any non-negative id counts as enabled without a lookup. A negative id is enabled only when
     * mapped to TRUE, so an absent id reads as false. E.g. after setDefaultAnnotationFlags(true):
     * 5 gives true, -3 true, -5 false and -9 false.
     */
    public boolean isAnnotationEnabled(int annotationId) {
        if (annotationId >= 0) {
            return true;
        }

        Boolean value = enabledAnnotations.get(annotationId);
        return value != null && value;
    }


    /**
     * Positive ids are negated before storing, so 3 and -3 address the same entry -3.
     */
    public void setEnabledAnnotation(int id, boolean enabled) {
        enabledAnnotations.put(id > 0 ? -id : id, enabled ? Boolean.TRUE : Boolean.FALSE);
    }


    /**
     * Returns the live map, not a copy; changes through it alter this object and what
     * equalsSettings compares.
     */
    public Map<Integer, Boolean> getEnabledAnnotations() {
        return enabledAnnotations;
    }


    /**
     * Stores the given map itself, so the caller keeps sharing it, and iteration order is then
     * HashMap's.
     */
    public void setEnabledAnnotations(HashMap<Integer, Boolean> map) {
        enabledAnnotations = map;
    }


    public AllocTreeType getAllocTreeRecordingType() {
        return allocTreeRecordingType;
    }


    public void setAllocTreeRecordingType(AllocTreeType allocTreeType) {
        this.allocTreeRecordingType = allocTreeType;
    }


    /**
     * Compares the option fields in a fixed order and returns false at the first difference; a
     * non-ProfilingSettings argument, null included, gives false. payload, messageId, agentId and
     * the recording, heap dump and logging switches take no part in the result.
     */
    public boolean equalsSettings(Object o, boolean useBitmask) {
        if (!(o instanceof ProfilingSettings)) {
            return false;
        }

        //filteredPackages (order-insensitive)
        if (!new HashSet<String>(Arrays.asList(filteredPackages)).equals(new HashSet<String>(Arrays.asList(((ProfilingSettings) o).filteredPackages)))) {
            return false;
        }

        if (!checkField("filteredPackages")) {
            return false;
        }


        // componentDetectionEnabled
        if (componentDetectionEnabled != ((ProfilingSettings) o).componentDetectionEnabled) {
            return false;
        }

        if (!checkField("componentDetectionEnabled")) {
            return false;
        }


        if (!urlRetainedParameters.equals(((ProfilingSettings) o).urlRetainedParameters)) {
            return false;
        }

        if (!checkField("urlRetainedParameters")) {
            return false;
        }


        if (timeType != ((ProfilingSettings) o).timeType) {
            return false;
        }

        if (!checkField("timeType")) {
            return false;
        }


        if (disableCPUProfiling != ((ProfilingSettings) o).disableCPUProfiling) {
            return false;
        }

        if (!checkField("disableCPUProfiling")) {
            return false;
        }


        if (allocTreeRecordingType != ((ProfilingSettings) o).allocTreeRecordingType) {
            return false;
        }

        if (!checkField("allocTreeRecordingType")) {
            return false;
        }


        if (showSystemThreads != ((ProfilingSettings) o).showSystemThreads) {
            return false;
        }

        if (!checkField("showSystemThreads")) {
            return false;
        }

        if (utilConcurrentHandling != ((ProfilingSettings) o).utilConcurrentHandling) {
            return false;
        }

        if (!checkField("showSystemThreads")) {
            return false;
        }


        // disableMonitorContentions
        if (disableMonitorContentions != ((ProfilingSettings) o).disableMonitorContentions) {
            return false;
        }

        if (!checkField("disableMonitorContentions")) {
            return false;
        }

        // Thresholds count only while contentions are enabled, and both sides already agree on
        // that flag here. So two settings with contentions disabled and blocked thresholds of 1000
        // and 500 still compare equal.
        if (!disableMonitorContentions) {
            if (monitorBlockedThreshold != ((ProfilingSettings) o).monitorBlockedThreshold) {
                return false;
            }

            if (!checkField("monitorBlockedThreshold")) {
                return false;
            }

            if (monitorWaitingThreshold != ((ProfilingSettings) o).monitorWaitingThreshold) {
                return false;
            }

            if (!checkField("monitorWaitingThreshold")) {
                return false;
            }
        }


        if (instrumentationType != ((ProfilingSettings) o).instrumentationType) {
            return false;
        }

        if (!checkField("instrumentationType")) {
            return false;
        }


        if (samplingNoFilters != ((ProfilingSettings) o).samplingNoFilters) {
            return false;
        }

        if (!checkField("samplingNoFilters")) {
            return false;
        }


        if (lineNumbers != ((ProfilingSettings) o).lineNumbers) {
            return false;
        }


        if (!checkField("lineNumbers")) {
            return false;
        }


        if (vmCannotExit != ((ProfilingSettings) o).vmCannotExit) {
            return false;
        }

        if (!checkField("vmCannotExit")) {
            return false;
        }


        if (callStackSamplingMilliSecs != ((ProfilingSettings) o).callStackSamplingMilliSecs) {
            return false;
        }

        if (!checkField("callStackSamplingMilliSecs")) {
            return false;
        }


        if (chronoHeap != ((ProfilingSettings) o).chronoHeap) {
            return false;
        }

        if (!checkField("chronoHeap")) {
            return false;
        }


        if (filteredAnnotations != ((ProfilingSettings) o).filteredAnnotations) {
            return false;
        }

        if (!checkField("filteredAnnotations")) {
            return false;
        }


        if (allUrls != ((ProfilingSettings) o).allUrls) {
            return false;
        }

        if (!checkField("allUrls")) {
            return false;
        }


        if (annotationCap != ((ProfilingSettings) o).annotationCap) {
            return false;
        }

        if (!checkField("annotationCap")) {
            return false;
        }


        // Map.equals compares entries, not order or map class. An id absent on one side but mapped
        // to FALSE on the other still counts as a difference, even though isAnnotationEnabled
        // reads both as false.
        if (!enabledAnnotations.equals(((ProfilingSettings) o).enabledAnnotations)) {
            return false;
        }

        if (!checkField("enabledAnnotations")) {
            return false;
        }


        // exceptionalCap
        if (exceptionalCap != ((ProfilingSettings) o).exceptionalCap) {
            return false;
        }

        if (!checkField("exceptionalCap")) {
            return false;
        }

        // exceptionalTimeType
        if (exceptionalTimeType != ((ProfilingSettings) o).exceptionalTimeType) {
            return false;
        }

        if (!checkField("exceptionalTimeType")) {
            return false;
        }


        // autoTuneMinPerMille
        if (autoTuneMinPerMille != ((ProfilingSettings) o).autoTuneMinPerMille) {
            return false;
        }

        if (!checkField("autoTuneMinPerMille")) {
            return false;
        }

        // autoTuneMaxAverage
        if (autoTuneMaxAverage != ((ProfilingSettings) o).autoTuneMaxAverage) {
            return false;
        }

        if (!checkField("autoTuneMaxAverage")) {
            return false;
        }


        // autoTuneEnabled
        if (autoTuneEnabled != ((ProfilingSettings) o).autoTuneEnabled) {
            return false;
        }

        if (!checkField(null)) {
            return false;
        }

        return true;
    }


    private boolean checkField(String fieldDescription) {
        // always passes
        return true;
    }


    @SuppressWarnings("unused")
    private boolean logDifferences(ProfilingSettings settingsInfo) {
        System.err.println("allUrls: int: " + allUrls + " ext: " + settingsInfo.allUrls);
        System.err.println("filteredAnnotations: int: " + filteredAnnotations + " ext: " + settingsInfo.filteredAnnotations);
        System.err.println("annotationCap: int: " + annotationCap + " ext: " + settingsInfo.annotationCap);
        System.err.println("chronoHeap: int: " + chronoHeap + " ext: " + settingsInfo.chronoHeap);
        System.err.println("filteredPackages: int: " + Arrays.asList(filteredPackages) + " ext: " + Arrays.asList(settingsInfo.filteredPackages));
        System.err.println("timeType: int: " + timeType + " ext: " + settingsInfo.timeType);
        System.err.println("componentDetectionEnabled: int: " + componentDetectionEnabled + " ext: " + settingsInfo.componentDetectionEnabled);
        System.err.println("urlRetainedParameters: int: " + urlRetainedParameters + " ext: " + settingsInfo.urlRetainedParameters);
        System.err.println("disableCPUProfiling: int: " + disableCPUProfiling + " ext: " + settingsInfo.disableCPUProfiling);
        System.err.println("allocTreeRecordingType: int: " + allocTreeRecordingType + " ext: " + settingsInfo.allocTreeRecordingType);
        System.err.println("disableMonitorContentions: int: " + disableMonitorContentions + " ext: " + settingsInfo.disableMonitorContentions);

        if (!disableMonitorContentions) {
            System.err.println("monitorBlockedThreshold: int: " + monitorBlockedThreshold + " ext: " + settingsInfo.monitorBlockedThreshold);
            System.err.println("monitorWaitingThreshold: int: " + monitorWaitingThreshold + " ext: " + settingsInfo.monitorWaitingThreshold);
        }

        System.err.println("instrumentationType: int: " + instrumentationType + " ext: " + settingsInfo.instrumentationType);
        System.err.println("samplingNoFilters: int: " + samplingNoFilters + " ext: " + settingsInfo.samplingNoFilters);
        System.err.println("vmCannotExit: int: " + vmCannotExit + " ext: " + settingsInfo.vmCannotExit);
        System.err.println("callStackSamplingMilliSecs: int: " + callStackSamplingMilliSecs + " ext: " + settingsInfo.callStackSamplingMilliSecs);
        System.err.println("enabledAnnotations: int: " + enabledAnnotations + " ext: " + settingsInfo.enabledAnnotations);
        System.err.println("showSystemThreads: int: " + showSystemThreads + " ext: " + settingsInfo.showSystemThreads);
        System.err.println("utilConcurrentHandling: int: " + utilConcurrentHandling + " ext: " + settingsInfo.utilConcurrentHandling);

        return true;
    }


    /**
     * Overwrites this object's options in place from source. filteredPackages, timeType, both
     * monitor thresholds, agentId, payload, messageId and the recording, heap dump and logging
     * switches keep their current values.
     */
    public void copyFrom(ProfilingSettings source) {
        instrumentationType = source.instrumentationType;
        samplingNoFilters = source.samplingNoFilters;

        callStackSamplingMilliSecs = source.callStackSamplingMilliSecs;
        allUrls = source.allUrls;
        annotationCap = source.annotationCap;
        filteredAnnotations = source.filteredAnnotations;
        urlRetainedParameters = source.urlRetainedParameters;
        // Clear and putAll copy the entries into this object's own map instance. Later changes to
        // source's map do not reach it, and references taken earlier from getEnabledAnnotations
        // see the new entries.
        enabledAnnotations.clear();
        enabledAnnotations.putAll(source.enabledAnnotations);
        chronoHeap = source.chronoHeap;

        vmCannotExit = source.vmCannotExit;
        lineNumbers = source.lineNumbers;
        disableCPUProfiling = source.disableCPUProfiling;
        allocTreeRecordingType = source.allocTreeRecordingType;

        disableMonitorContentions = source.disableMonitorContentions;

        componentDetectionEnabled = source.componentDetectionEnabled;
        showSystemThreads = source.showSystemThreads;
        utilConcurrentHandling = source.utilConcurrentHandling;

        exceptionalCap = source.exceptionalCap;
        exceptionalTimeType = source.exceptionalTimeType;

        autoTuneEnabled = source.autoTuneEnabled;
        autoTuneMaxAverage = source.autoTuneMaxAverage;
        autoTuneMinPerMille = source.autoTuneMinPerMille;
    }
}
