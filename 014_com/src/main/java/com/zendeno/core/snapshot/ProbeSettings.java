/*
 * Holds the agent's current recording settings, read in one fixed wire order after the common
 * ProfilingData fields. The fields include the profiling mode, a series of on and off switches,
 * optional per-probe recording states keyed by name, a list of values and two long values. A
 * detail type and a flag come last. Every field keeps its initial value until read runs.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.probe.ProbeTypeFlags;
import com.zendeno.core.comm.ProfilingMode;
import com.zendeno.core.recording.MethodRecordingType;
import com.zendeno.core.util.container.collect.Collector;
import com.zendeno.core.util.container.collect.ValueCollector;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ProbeSettings extends ProfilingData {
    /**
     * The current and previous recording state of one probe, covering plain, event and indexed
     * special recording, plus two times set only through setters.
     */
    public static class ProbeRecording {
        private boolean recording;
        private boolean wasRecording;
        private boolean eventRecording;
        private boolean wasEventRecording;
        private boolean specialRecording[];
        private boolean wasSpecialRecording[];
        private int time;
        private int manualTime;

        /**
         * Creates a state with no previous values: the was flags stay false, wasSpecialRecording
         * stays null and time stays 0.
         */
        public ProbeRecording(boolean recording, boolean eventRecording,
                              boolean[] specialRecording, int manualTime) {
            this.recording = recording;
            this.eventRecording = eventRecording;
            this.specialRecording = specialRecording;
            this.manualTime = manualTime;
        }

        /**
         * Reads four booleans, then a short count, then that many interleaved pairs. For a count
         * of 2 the order is special0, was0, special1, was1. A count of zero or less leaves both
         * arrays null.
         */
        private ProbeRecording(DataInput in) throws IOException {
            recording = in.readBoolean();
            wasRecording = in.readBoolean();
            eventRecording = in.readBoolean();
            wasEventRecording = in.readBoolean();
            short specialRecordingCount = in.readShort();
            if (specialRecordingCount > 0) {
                specialRecording = new boolean[specialRecordingCount];
                wasSpecialRecording = new boolean[specialRecordingCount];
                for (int i = 0; i < specialRecordingCount; i++) {
                    specialRecording[i] = in.readBoolean();
                    wasSpecialRecording[i] = in.readBoolean();
                }
            }
        }

        public boolean isRecording() {
            return recording;
        }

        public boolean wasRecording() {
            return wasRecording;
        }

        public boolean isEventRecording() {
            return eventRecording;
        }

        public boolean wasEventRecording() {
            return wasEventRecording;
        }

        /**
         * Returns the internal array itself, which may be null.
         */
        public boolean[] isSpecialRecording() {
            return specialRecording;
        }

        public boolean[] wasSpecialRecording() {
            return wasSpecialRecording;
        }

        /**
         * Never read from the stream; it is 0 until setTime is called.
         */
        public int getTime() {
            return time;
        }

        public int getManualTime() {
            return manualTime;
        }

        public void setManualTime(int manualTime) {
            this.manualTime = manualTime;
        }

        public void setTime(int time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return "ProbeRecording{" +
                    "recording=" + recording +
                    ", wasRecording=" + wasRecording +
                    ", eventRecording=" + eventRecording +
                    ", wasEventRecording=" + wasEventRecording +
                    ", specialRecording=" + Arrays.toString(specialRecording) +
                    ", wasSpecialRecording=" + Arrays.toString(wasSpecialRecording) +
                    ", time=" + time +
                    ", manualTime=" + manualTime +
                    '}';
        }
    }

    /**
     * The defaults describe the state before the first read; note that accumulating starts as
     * true.
     */
    private ProfilingMode mode = ProfilingMode.UNKNOWN;
    private boolean active = false;
    private boolean eventsEnabled = false;
    private boolean specialEnabled = false;
    private boolean timed = false;
    private boolean accumulating = true;
    private boolean objectTracked = false;
    private boolean monitorTracked = false;
    private boolean cpuTracked = false;
    private boolean fullTrace = false;
    private boolean allocationTracked = false;
    private boolean threadTracked = false;
    private boolean gcTracked = false;
    private boolean lockTracked = false;
    private boolean stale = false;
    private boolean specialTracked = false;
    private long timestamp;
    private long duration;
    private boolean restricted = false;
    private boolean verbose = false;
    /**
     * Null until read runs.
     */
    private MethodRecordingType detail;
    private boolean flagged;
    private Collector collector = new ValueCollector();
    /**
     * Keyed by probe name; a name repeated in one stream replaces the earlier recording.
     */
    private Map<String, ProbeRecording> probeRecordings = new HashMap<String, ProbeRecording>();
    /**
     * Stays null unless the recordings block contains probe type flags.
     */
    private ProbeTypeFlags probe;

    @Override
    public void read(AgentEvent in, int modelVersion) throws IOException {
        super.read(in, modelVersion);

        // The order of these reads is the wire order and differs from the field order; for example
        // stale comes fifth, right after timed.
        mode = ProfilingMode.fromId(in.readInt());
        active = in.readBoolean();
        eventsEnabled = in.readBoolean();
        specialEnabled = in.readBoolean();
        timed = in.readBoolean();
        stale = in.readBoolean();
        accumulating = in.readBoolean();
        threadTracked = in.readBoolean();
        gcTracked = in.readBoolean();
        lockTracked = in.readBoolean();
        allocationTracked = in.readBoolean();
        objectTracked = in.readBoolean();
        monitorTracked = in.readBoolean();
        cpuTracked = in.readBoolean();
        specialTracked = in.readBoolean();
        fullTrace = in.readBoolean();
        // The recordings block is optional; when it is absent, restricted, verbose and probe keep
        // their current values.
        if (in.readBoolean()) {
            readProbeRecordings(in, modelVersion);
        }
        // Values are read until a false marker, and each is passed to the same collector, which is
        // not reset between reads.
        while (in.readBoolean()) {
            collector.add(in.readValue());
        }
        timestamp = in.readLong();
        duration = in.readLong();
        // If fromId raises AssertionError, the detail falls back to DYNAMIC_INSTRUMENTATION
        // instead of failing the whole read.
        try {
            detail = MethodRecordingType.fromId(in.readInt());
        } catch (AssertionError e) {
            detail = MethodRecordingType.DYNAMIC_INSTRUMENTATION;
        }
        flagged = in.readBoolean();
    }

    /**
     * Reads pairs of a true marker, a name and a ProbeRecording until false. Two booleans and an
     * optional ProbeTypeFlags block follow, and the latter is read only when its marker is true.
     */
    private void readProbeRecordings(AgentDataInput in, int modelVersion) throws IOException {
        while (in.readBoolean()) {
            String name = in.readUTF();
            ProbeRecording recording = new ProbeRecording(in);

            probeRecordings.put(name, recording);
        }
        restricted = in.readBoolean();
        verbose = in.readBoolean();

        if (in.readBoolean()) {
            probe = new ProbeTypeFlags(in, modelVersion);
        }
    }

    public Map<String, ProbeRecording> getProbeRecordings() {
        return probeRecordings;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ProfilingMode getMode() {
        return mode;
    }

    public ProbeTypeFlags getProbe() {
        return probe;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isTimed() {
        return timed;
    }

    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    public boolean isSpecialEnabled() {
        return specialEnabled;
    }

    public boolean isFullTrace() {
        return fullTrace;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public boolean isAccumulating() {
        return accumulating;
    }

    public boolean isObjectTracked() {
        return objectTracked;
    }

    public boolean isAllocationTracked() {
        return allocationTracked;
    }

    public boolean isThreadTracked() {
        return threadTracked;
    }

    public boolean isGcTracked() {
        return gcTracked;
    }

    public boolean isLockTracked() {
        return lockTracked;
    }

    public boolean isMonitorTracked() {
        return monitorTracked;
    }

    public boolean isCpuTracked() {
        return cpuTracked;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isSpecialTracked() {
        return specialTracked;
    }

    public Collector getCollector() {
        return collector;
    }

    public MethodRecordingType getDetail() {
        return detail;
    }

    public boolean isFlagged() {
        return flagged;
    }
    
    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    public boolean isStale() {
        return stale;
    }

    public long getDuration() {
        return duration;
    }
}
