/*
 * Three yes/no queries on which recording features are supported.
 */
package com.zendeno.frontend.liveness2;

public interface RecordingCapabilities
{
    boolean isRecordingSupported();

    boolean isLivenessSupported();

    boolean isSamplingSupported();
}
