package com.zendeno.core.data.snapshot;

import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.snapshot2.Snapshot;

/**
 * A loaded IBM PHD heap dump; the dump's header names no VM version.
 */
public class PhdSnapshot extends ProfileSnapshot {
    public PhdSnapshot(Snapshot snapshot, long timeSeconds) {
        super(snapshot, SnapshotFormat.PHD, timeSeconds);
    }

    public String getVmVersion() {
        return null;
    }
}
