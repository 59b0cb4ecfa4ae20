/*
 * Reads a summary of the profiled VM: a state id, thirteen capability flags, optional per-probe
 * recording states, a list of session ids, and a start and end time. Fields are read in one fixed
 * order that must match the sender exactly. isRecording derives its answer from the probe
 * recordings rather than from a stored flag.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.VmState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Just summarize a lot of things.
 */
public class ProbeStateResponse extends ProfilingData {

    /**
     * These defaults hold until read runs; compact starts true while every other flag starts
     * false.
     */
    private VmState state =  VmState.UNKNOWN;
    private boolean backendAttached = false;
    private boolean eventsEnabled = false;
    private boolean snapshotAllowed = false;
    private boolean recordingAllowed = false;
    private boolean compact = true;
    private boolean classLoaderTracking = false;
    private boolean telemetryEnabled = false;
    private boolean arrayTracking = false;
    private boolean interruptible = false;
    private boolean heapDumpAllowed = false;
    private boolean threadDumpAllowed = false;
    private boolean probeTracking = false;
    private boolean hotspotAtLeast16 = false;
    private long startTime;
    private long endTime;
    /**
     * read appends to this list without clearing it, so a second read on the same object adds to
     * the first one's ids.
     */
    private List sessionIds = new ArrayList();

    /**
     * Maps probe name to ProbeRecording. A name repeated in the stream replaces the earlier entry.
     */
    private Map probeRecordings = new HashMap();

    public ProbeStateResponse() {
    }

    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);
        state = VmState.fromId(reader.readInt());
        backendAttached = reader.readBoolean();
        eventsEnabled = reader.readBoolean();
        snapshotAllowed = reader.readBoolean();
        recordingAllowed = reader.readBoolean();
        compact = reader.readBoolean();
        classLoaderTracking = reader.readBoolean();
        telemetryEnabled = reader.readBoolean();
        arrayTracking = reader.readBoolean();
        interruptible = reader.readBoolean();
        heapDumpAllowed = reader.readBoolean();
        threadDumpAllowed = reader.readBoolean();
        probeTracking = reader.readBoolean();
        hotspotAtLeast16 = reader.readBoolean();

        // A false flag means no probe section follows, and probeRecordings keeps whatever it held
        // before.
        if (reader.readBoolean()) {
            readProbeRecordings(reader);
        }

        // Each session id is preceded by a true boolean, and false ends the list.
        while (reader.readBoolean()) {
            sessionIds.add(Long.valueOf(reader.readId()));
        }
        // The two times come last, after both variable-length lists. Misreading either list shifts
        // these values.
        startTime = reader.readLong();
        endTime = reader.readLong();

    }

    private void readProbeRecordings(DataReader reader) throws IOException {
        // Each entry is a true flag, a UTF name and the four booleans read by ProbeRecording. A
        // false flag ends the section.
        while (reader.readBoolean()) {
            String name = reader.readUTF();
            ProbeRecording probeRecording = new ProbeRecording(reader);
            probeRecordings.put(name, probeRecording);
        }
    }

    /**
     * Returns the field itself, so changes made by callers show up here, and later reads add to
     * what callers hold.
     */
    public Map getProbeRecordings() {
        return probeRecordings;
    }

    /**
     * Whether a recording runs: true as soon as one of the probe recordings reports recording.
     */
    public boolean isRecording() {
        // Returns false for an empty map, for example when the stream sent no probe section.
        for (Object probeRecording : probeRecordings.values()) {
            if (((ProbeRecording) probeRecording).isRecording()) {
                return true;
            }
        }
        return false;
    }

    public long getStartTime() {
        return startTime;
    }

    public VmState getState() {
        return state;
    }

    public boolean isSnapshotAllowed() {
        return snapshotAllowed;
    }

    public boolean isBackendAttached() {
        return backendAttached;
    }

    public boolean isEventsEnabled() {
        return eventsEnabled;
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean isInterruptible() {
        return interruptible;
    }

    public boolean isClassLoaderTracking() {
        return classLoaderTracking;
    }

    public boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    public boolean isArrayTracking() {
        return arrayTracking;
    }

    public boolean isHeapDumpAllowed() {
        return heapDumpAllowed;
    }

    public boolean isThreadDumpAllowed() {
        return threadDumpAllowed;
    }

    public boolean isProbeTracking() {
        return probeTracking;
    }

    public boolean isHotspotAtLeast16() {
        return hotspotAtLeast16;
    }

    public List getSessionIds() {
        return sessionIds;
    }

    public boolean isRecordingAllowed() {
        return recordingAllowed;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isBlocking() {
        return true;
    }
}
