/*
 * Contract for a cancellable comparison load: it loads against a snapshot session, reports its
 * progress and loaded state, and is closed when done.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.core.snapshot.SnapshotSession;

public interface ComparisonTask {
    int STATUS_IDLE = 0;
    int STATUS_RUNNING = 1;

    void cancel();
    void load(int primary, SnapshotSession session) throws SnapshotException;
    void close() throws SnapshotException;
    boolean isLoaded();
    int getProgress();
}
