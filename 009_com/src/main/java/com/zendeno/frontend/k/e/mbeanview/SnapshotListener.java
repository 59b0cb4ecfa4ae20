package com.zendeno.frontend.k.e.mbeanview;

import com.zendeno.core.source.snapshots.Snapshot;

/**
 * Interface to be implemented by any view that needs to be notified about snapshot selection events
 */
public interface SnapshotListener {

    /**
     * Called with the snapshot selected for this view.
     */
    void onSnapshot(Snapshot snapshot);
}
