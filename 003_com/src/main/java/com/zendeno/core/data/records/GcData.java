package com.zendeno.core.data.records;

import java.util.Collections;
import java.util.Map;

/**
 * The garbage collections of a recording: the durations (nanoseconds) of the GC pauses and of the
 * young and old collections, how long the GC subsystem was recorded (nanoseconds, null when
 * unknown) and the GC configuration values, keyed "event type/attribute identifier".
 */
public class GcData {

    private final long[] pauseSamples;
    private final long[] youngSamples;
    private final long[] oldSamples;
    private final Long subsystemRecording;
    private final Map<String, Object> config;

    public GcData(long[] pauseSamples, long[] youngSamples, long[] oldSamples, Long subsystemRecording, Map<String, Object> config) {
        this.pauseSamples = pauseSamples;
        this.youngSamples = youngSamples;
        this.oldSamples = oldSamples;
        this.subsystemRecording = subsystemRecording;
        this.config = config != null ? config : Collections.<String, Object>emptyMap();
    }

    public long[] getPauseSamples() {
        return pauseSamples;
    }

    public long[] getYoungSamples() {
        return youngSamples;
    }

    public long[] getOldSamples() {
        return oldSamples;
    }

    public Long getSubsystemRecording() {
        return subsystemRecording;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
