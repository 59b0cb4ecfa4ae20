/*
 * Decodes one periodic sampling message into parallel per-record arrays, extra counter and long
 * series, stack data and per-telemetry errors. read consumes the stream in a fixed order: three
 * telemetry description lists, the timestamp, the record and series counts, each record row, then
 * stack infos and errors. The description lists are shared with the ProfilingSession: a list sent
 * on the wire replaces the session's copy, and a missing one is taken from the session. The nested
 * ErrorInfo and TelemetryInfo types hold per-telemetry status and description entries.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.AgentSerializable;
import com.zendeno.agent.sampler.TelemetryStatus;
import com.zendeno.core.calltree.ProbeType;
import com.zendeno.core.calltree.StackInfo;
import com.zendeno.core.comm.ProfilingSession;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfilingData2 extends ProfilingData {
    /**
     * Keeps telemetry descriptions across messages; read both updates it and falls back on it.
     */
    private final ProfilingSession session;
    private long timestamp;
    /**
     * The arrays from threadIds through extraValues all have recordCount entries, and index i in
     * each of them belongs to the same record.
     */
    private int[] threadIds;
    private int[] cpuTimes;
    private int[] blockedCounts;
    private int[] waitCounts;
    private int[] allocationCounts;
    private int[] monitorCounts;
    private int[] userTimes;
    private int[] stateCodes;
    private int[] systemTimes;
    private int[] priorities;
    private int[] groupIds;
    private int[] flags;
    private int[] extraValues;
    private StackInfo[] stackInfos;
    /**
     * One int array of recordCount entries per extra counter; it is left unassigned when a message
     * reports no counters.
     */
    private List<int[]> counterSeries;
    /**
     * Both long series lists are cleared and refilled on every read, so they are never null but
     * may be empty.
     */
    private List<long[]> longSeries = new ArrayList<>();
    private List<TelemetryInfo> telemetryInfos;
    private List<long[]> longSeriesExtra = new ArrayList<>();
    private List<TelemetryInfo> telemetryInfosExtra;
    /**
     * Keyed by telemetry name; null when the message listed no errors.
     */
    private Map<String, ErrorInfo> errors;

    public ProfilingData2(ProfilingSession aSession) {
        this.session = aSession;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int[] getThreadIds() {
        return this.threadIds;
    }

    public int[] getCpuTimes() {
        return this.cpuTimes;
    }

    public int[] getBlockedCounts() {
        return this.blockedCounts;
    }

    public int[] getWaitCounts() {
        return this.waitCounts;
    }

    public int[] getAllocationCounts() {
        return this.allocationCounts;
    }

    public int[] getMonitorCounts() {
        return this.monitorCounts;
    }

    public int[] getUserTimes() {
        return this.userTimes;
    }

    public int[] getSystemTimes() {
        return this.stateCodes;
    }

    public int[] getStateCodes() {
        return this.systemTimes;
    }

    public int[] getPriorities() {
        return this.priorities;
    }

    public int[] getGroupIds() {
        return this.groupIds;
    }

    public int[] getFlags() {
        return this.flags;
    }

    public int[] getExtraValues() {
        return this.extraValues;
    }

    public StackInfo[] getStackInfos() {
        return this.stackInfos;
    }

    public List<int[]> getCounterSeries() {
        return this.counterSeries;
    }

    /**
     * Returns the session's current additional description list rather than a field of this
     * instance; read replaces that list only when the message carried one.
     */
    public List<TelemetryInfo> getTelemetryInfos() {
        return this.session.getAdditionalTelemetryInfos();
    }

    public List<long[]> getLongSeries() {
        return this.longSeries;
    }

    public List<TelemetryInfo> getTelemetryInfosExtra() {
        return this.telemetryInfos;
    }

    public List<long[]> getLongSeriesExtra() {
        return this.longSeriesExtra;
    }

    public List<TelemetryInfo> getTelemetryInfosSecond() {
        return this.telemetryInfosExtra;
    }

    /**
     * Returns null both when no errors were sent and when the name has no entry.
     */
    public ErrorInfo getError(String telemetryName) {
        return this.errors == null ? null : this.errors.get(telemetryName);
    }

    @Override
    public void read(AgentEvent ois, int protocolVersion) throws IOException {
        super.read(ois, protocolVersion);
        // The additional list is stored only on the session, never in a field here.
        List<TelemetryInfo> additionalTelemetryInfos = readTelemetryInfos(ois, protocolVersion);
        if (additionalTelemetryInfos != null) {
            this.session.setAdditionalTelemetryInfos(additionalTelemetryInfos);
        }

        // A missing list is treated as unchanged, so the session's previous list is reused; the
        // extra list below follows the same rule.
        this.telemetryInfos = readTelemetryInfos(ois, protocolVersion);
        if (this.telemetryInfos != null) {
            this.session.setTelemetryInfos(this.telemetryInfos);
        } else {
            this.telemetryInfos = this.session.getTelemetryInfos();
        }

        this.telemetryInfosExtra = readTelemetryInfos(ois, protocolVersion);
        if (this.telemetryInfosExtra != null) {
            this.session.setExtraTelemetryInfos(this.telemetryInfosExtra);
        } else {
            this.telemetryInfosExtra = this.session.getExtraTelemetryInfos();
        }

        this.timestamp = ois.readLong();
        int recordCount = ois.readInt();
        int counterCount = ois.readInt();
        int counterSeriesIndex;
        // With zero counters counterSeries is not allocated, and the per-row counter loop reads
        // nothing, so the missing list is never accessed.
        if (counterCount > 0) {
            this.counterSeries = new ArrayList<>(counterCount);

            for(counterSeriesIndex = 0; counterSeriesIndex < counterCount; ++counterSeriesIndex) {
                this.counterSeries.add(new int[recordCount]);
            }
        }

        // Both long series must be sized before the row loop, because readLongColumn reads one
        // value for each series already in the list.
        readLongSeriesSized(ois, recordCount, this.longSeries);
        readLongSeriesSized(ois, recordCount, this.longSeriesExtra);
        this.threadIds = new int[recordCount];
        this.cpuTimes = new int[recordCount];
        this.blockedCounts = new int[recordCount];
        this.waitCounts = new int[recordCount];
        this.allocationCounts = new int[recordCount];
        this.monitorCounts = new int[recordCount];
        this.userTimes = new int[recordCount];
        this.systemTimes = new int[recordCount];
        this.stateCodes = new int[recordCount];
        this.priorities = new int[recordCount];
        this.groupIds = new int[recordCount];
        this.flags = new int[recordCount];
        this.extraValues = new int[recordCount];

        // Example: recordCount 2, counterCount 1, one long series and no extra series. Each of the
        // two rows then reads one long, twelve ints, one counter int and one long, filling column
        // i of every array.
        for(int i = 0; i < recordCount; ++i) {
            this.threadIds[i] = (int)(ois.readLong() / 10000L);
            this.cpuTimes[i] = ois.readInt();
            this.blockedCounts[i] = ois.readInt();
            this.waitCounts[i] = ois.readInt();
            this.allocationCounts[i] = ois.readInt();
            this.monitorCounts[i] = ois.readInt();
            this.userTimes[i] = ois.readInt();
            this.systemTimes[i] = ois.readInt();
            this.stateCodes[i] = ois.readInt();
            this.priorities[i] = ois.readInt();
            this.groupIds[i] = ois.readInt();
            this.flags[i] = ois.readInt();
            this.extraValues[i] = ois.readInt();

            for(counterSeriesIndex = 0; counterSeriesIndex < counterCount; ++counterSeriesIndex) {
                // Counter values are stored by column: record i's value for counter k goes to
                // counterSeries.get(k)[i].
                this.counterSeries.get(counterSeriesIndex)[i] = ois.readInt();
            }

            readLongColumn(ois, this.longSeries, i);
            readLongColumn(ois, this.longSeriesExtra, i);
        }

        // The stack block and the error list end the message.
        this.stackInfos = readStackInfos(ois, protocolVersion);
        this.errors = readErrors(ois);
    }

    /**
     * Reads a count and then that many entries, each an optional name, a status code and an
     * optional trace. Entries without a name are still read so the stream stays aligned, but they
     * are not stored, and a repeated name keeps its last entry. A count of zero or less returns
     * null.
     */
    private static Map<String, ErrorInfo> readErrors(AgentDataInput ois) throws IOException {
        int errorCount = ois.readInt();
        if (errorCount > 0) {
            Map<String, ErrorInfo> result = new HashMap<>();

            for(int i = 0; i < errorCount; ++i) {
                String telemetryName = ois.readBoolean() ? ois.readUTF() : null;
                int telemetryStatusCode = ois.readInt();
                String trace = ois.readBoolean() ? ois.readUTF() : null;
                if (telemetryName != null) {
                    result.put(telemetryName, new ErrorInfo(TelemetryStatus.fromCode(telemetryStatusCode), trace));
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns null rather than an empty list when the count is zero or less; read takes that as
     * "not sent" and uses the session's list instead.
     */
    private static List<TelemetryInfo> readTelemetryInfos(AgentDataInput ois, int protocolVersion) throws IOException {
        List<TelemetryInfo> result = null;
        int additionalTelemetryInfoCount = ois.readInt();
        if (additionalTelemetryInfoCount > 0) {
            result = new ArrayList<>(additionalTelemetryInfoCount);

            for(int i = 0; i < additionalTelemetryInfoCount; ++i) {
                TelemetryInfo info = new TelemetryInfo();
                info.read(ois, protocolVersion);
                result.add(info);
            }
        }

        return result;
    }

    /**
     * Fills row i across all series, series j going to result.get(j)[i]; an empty list reads
     * nothing.
     */
    private static void readLongColumn(AgentDataInput ois, List<long[]> result, int i) throws IOException {
        for(int j = 0; j < result.size(); ++j) {
            result.get(j)[i] = ois.readLong();
        }

    }

    /**
     * Reads the number of series and replaces the list's contents with that many zeroed arrays of
     * recordCount entries; a count of zero or less leaves the list empty.
     */
    private static void readLongSeriesSized(AgentDataInput ois, int recordCount, List<long[]> target) throws IOException {
        int count = ois.readInt();
        target.clear();
        if (count > 0) {
            for(int i = 0; i < count; ++i) {
                target.add(new long[recordCount]);
            }
        }

    }

    /**
     * Public so other messages, such as DeadThreadData, can read the same block: a count followed
     * by that many StackInfo records. A count of zero yields an empty array.
     */
    public static StackInfo[] readStackInfos(AgentDataInput ois, int protocolVersion) throws IOException {
        int stackInfoCount = ois.readInt();
        StackInfo[] result = new StackInfo[stackInfoCount];

        for(int i = 0; i < stackInfoCount; ++i) {
            result[i] = new StackInfo();
            result[i].read(ois, protocolVersion);
        }

        return result;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    /**
     * Status and optional trace text for one telemetry, as stored in the errors map or read and
     * written on its own.
     */
    public static class ErrorInfo {
        /**
         * Builds an instance through the private constructor and fills it from the stream with
         * readFrom.
         */
        public static ErrorInfo readErrorInfo(DataInput input, int protocolVersion) throws IOException {
            ErrorInfo telemetryInfo = new ErrorInfo();
            telemetryInfo.readFrom(input, protocolVersion);
            return telemetryInfo;
        }

        private TelemetryStatus errorType;
        private String trace;

        public ErrorInfo(TelemetryStatus errorType, String trace) {
            this.errorType = errorType;
            this.trace = trace;
        }

        private ErrorInfo() {
        }

        public TelemetryStatus getErrorType() {
            return this.errorType;
        }

        public String getTrace() {
            return this.trace;
        }

        /**
         * Writes the status id as an int, then a presence flag, then the trace text only when it
         * is present; readFrom reads the same layout back.
         */
        public void writeTo(DataOutput dos) throws IOException {
            dos.writeInt(this.errorType.getId());
            boolean traceExists = this.trace != null;
            dos.writeBoolean(traceExists);
            if (traceExists) {
                dos.writeUTF(this.trace);
            }

        }

        /**
         * When the flag is false, trace stays null.
         */
        public void readFrom(DataInput dis, int protocolVersion) throws IOException {
            this.errorType = TelemetryStatus.fromCode(dis.readInt());
            boolean traceExists = dis.readBoolean();
            if (traceExists) {
                this.trace = dis.readUTF();
            }

        }

        @Override
        public String toString() {
            return "Error{errorType=" + this.errorType + ", trace='" + this.trace + '\'' + '}';
        }
    }

    /**
     * Describes one telemetry by its probe type, name and maximum value. Only reading is
     * supported; write always throws UnsupportedOperationException.
     */
    public static class TelemetryInfo implements AgentSerializable {
        private ProbeType telemetryType;
        private String telemetryName;
        private long maxValue;

        public ProbeType getTelemetryType() {
            return this.telemetryType;
        }

        public String getTelemetryName() {
            return this.telemetryName;
        }

        public long getMaxValue() {
            return this.maxValue;
        }

        public TelemetryInfo() {
        }

        @Override
        public void read(AgentEvent ois, int protocolVersion) throws IOException {
            // Layout is an int type code, a UTF name and a long maximum.
            this.telemetryType = ProbeType.fromCode(ois.readInt());
            this.telemetryName = ois.readUTF();
            this.maxValue = ois.readLong();
        }

        @Override
        public void write(DataCursor oos, int protocolVersion) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String toString() {
            return "AdditionalTelemetryInfo: " + this.telemetryType + ": " + this.telemetryName + ": maxvalue: " + this.maxValue;
        }
    }
}
