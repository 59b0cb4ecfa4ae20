package com.zendeno.agent.probe.remote;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.AbstractProbeRegistry;

/**
 * What a probe's recorder offers the probe beyond recording: the thread manager, the probe
 * registry, error handling and whether and how it records.
 */
public interface RemoteProbe {
   ProbeThreadManager getThreadManager();

   AbstractProbeRegistry getProbeRuntime();

   void handleError(Throwable throwable) throws Throwable;

   boolean isRecording();

   boolean isCallTreeRecording();

   boolean isLocalTrackableRecording();
}
