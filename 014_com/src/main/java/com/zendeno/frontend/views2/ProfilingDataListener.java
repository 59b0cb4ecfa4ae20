/*
 * Callback that decides from a snapshot's recorded state whether to accept it.
 */
package com.zendeno.frontend.views2;

import com.zendeno.core.snapshot.SnapshotData;

public interface ProfilingDataListener
{
    boolean accept(SnapshotData.RecordedState recordedState);
}
