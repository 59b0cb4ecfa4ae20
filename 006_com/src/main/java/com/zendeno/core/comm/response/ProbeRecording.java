/*
 * Value holder for one probe's recording state: current and previous flags for recording and event
 * recording, plus two counts that can be set afterwards. One constructor takes explicit values;
 * the other reads four booleans from a DataInput.
 */
package com.zendeno.core.comm.response;

import java.io.DataInput;
import java.io.IOException;

/**
 * we have one entry for each refered Probe.
 */
public class ProbeRecording {

    private boolean recording;
    private boolean wasRecording;
    private boolean eventRecording;
    private boolean wasEventRecording;
    private int eventCount;
    private int recordingCount;

    /**
     * Sets only the current flags and the recording count. Both previous-state flags stay false
     * and eventCount stays zero.
     */
    public ProbeRecording(boolean recording, boolean eventRecording, int recordingCount) {
        this.recording = recording;
        this.eventRecording = eventRecording;
        this.recordingCount = recordingCount;
    }


    /**
     * Reads exactly four booleans in this order. The counts are not part of the stream and stay
     * zero until set.
     */
    ProbeRecording(DataInput in) throws IOException {
        recording = in.readBoolean();
        wasRecording = in.readBoolean();
        eventRecording = in.readBoolean();
        wasEventRecording = in.readBoolean();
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


    public int getEventCount() {
        return eventCount;
    }


    public int getRecordingCount() {
        return recordingCount;
    }


    public void setRecordingCount(int recordingCount) {
        this.recordingCount = recordingCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }


    /**
     * Lists the four flags only and leaves out both counts.
     */
    @Override
    public String toString() {
        return "ProbeRecording{" +
               "recording=" + recording +
               ", wasRecording=" + wasRecording +
               ", eventRecording=" + eventRecording +
               ", wasEventRecording=" + wasEventRecording +
               '}';
    }
}
