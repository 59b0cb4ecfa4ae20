package com.zendeno.core.data.snapshot;

import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.snapshot2.Snapshot;

/**
 * What a loaded snapshot file is: its format, the VM it was taken from and when.
 */
public class ProfileSnapshot {
    private final Snapshot snapshot;
    private final SnapshotFormat format;
    private final long timeSeconds;

    public ProfileSnapshot(Snapshot snapshot, SnapshotFormat format, long timeSeconds) {
        this.snapshot = snapshot;
        this.format = format;
        this.timeSeconds = timeSeconds;
    }

    public SnapshotFormat getDumpFormat() {
        return format;
    }

    public SnapshotFormat getFormat() {
        return format;
    }

    /**
     * When the data was taken, in seconds since the epoch; 0 when unknown.
     */
    public long getTimeSeconds() {
        return timeSeconds;
    }

    /**
     * Only an IBM PHD dump comes from an OpenJ9 VM.
     */
    public boolean isOpenJ9() {
        return format == SnapshotFormat.PHD;
    }

    /**
     * The Java version a ZENDENO snapshot records; the other formats record none.
     */
    public String getJavaVersion() {
        return null;
    }

    /**
     * The session configuration a ZENDENO snapshot stores; the other formats store none.
     */
    public int getConfigVersion() {
        return 0;
    }

    public String getConfigContent() {
        return null;
    }

    /**
     * Releases the loaded data.
     */
    public void release() {
        snapshot.close();
    }
}
