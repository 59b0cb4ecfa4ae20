package com.zendeno.api.agent.probe;

/**
 * A probe that adds its own telemetry values; the agent asks it to fill them at every telemetry
 * tick.
 */
public interface TelemetryProbe extends Probe {

    void fillTelemetryData(ProbeContext probeContext, int[] telemetryData);
}
