package com.zendeno.core.data.snapshot;

import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.jfr.JfrMetadata;
import com.zendeno.core.snapshot2.Snapshot;

/**
 * A loaded JFR recording: when it started, how long it ran and the system properties it recorded.
 */
public class JfrRecording extends ProfileSnapshot {
    private final long durationMicros;
    private final JfrMetadata metadata;

    public JfrRecording(Snapshot snapshot, long startEpochSeconds, long durationMicros, JfrMetadata metadata) {
        super(snapshot, SnapshotFormat.JFR, startEpochSeconds);
        this.durationMicros = durationMicros;
        this.metadata = metadata;
    }

    public long getStartEpochSeconds() {
        return getTimeSeconds();
    }

    public long getDurationMicros() {
        return durationMicros;
    }

    public JfrMetadata getMetadata() {
        return metadata;
    }
}
