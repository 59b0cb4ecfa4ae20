package com.zendeno.agent.probe;

import com.zendeno.agent.probe.recording.ProbeContext;

/**
 * Probes that implement this interface can add their own telemetry data.
 */
public interface TelemetryFiller
{
    /**
     * telemetryData is an array the probe writes its values into.
     */
    void fillTelemetryData( ProbeContext probeContext, long[] telemetryData );
}
