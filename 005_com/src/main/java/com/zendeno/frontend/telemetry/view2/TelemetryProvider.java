/*
 * Lets a type supply a TelemetryGroup through getTelemetryEntry.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.telemetry.TelemetryGroup;

public interface TelemetryProvider {
    public TelemetryGroup getTelemetryEntry();
}
