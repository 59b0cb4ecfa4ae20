/*
 * Declares a callback that reports whether it can handle a recorded snapshot state.
 */
package com.zendeno.frontend.sections;

import com.zendeno.core.snapshot.SnapshotReader;

public interface CallTracerListener {
    public boolean supportsFormat(SnapshotReader.RecordedState state);
}
