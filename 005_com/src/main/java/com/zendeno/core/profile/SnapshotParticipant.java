package com.zendeno.core.profile;

import com.zendeno.core.client.ProfilerLoader;

/**
 * A part of a session that stores its state in the snapshot written from the session, and restores
 * it when a snapshot is loaded.
 */
public interface SnapshotParticipant {

    void writeSnapshot(GcSnapshot snapshot);

    void readSnapshot(GcSnapshot snapshot, ProfilerLoader loader);
}
