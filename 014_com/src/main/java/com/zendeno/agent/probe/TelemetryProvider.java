/*
 * Implementers write their telemetry values for the given context into the caller's long array.
 */
package com.zendeno.agent.probe;

import com.zendeno.api.agent.probe.ProbeContext;

public interface TelemetryProvider {

    public void fillTelemetryData(ProbeContext context, long[] telemetryData);
}
