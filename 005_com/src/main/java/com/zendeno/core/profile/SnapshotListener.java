/*
 * Receives a GcSnapshot before it is written and after it is loaded or read.
 */
package com.zendeno.core.profile;

import com.zendeno.core.client.ProfilerLoader;

public interface SnapshotListener {
  void onSnapshotUpdated(GcSnapshot snapshot);
  void onSnapshotLoaded(GcSnapshot snapshot, ProfilerLoader client);
}
