package com.zendeno.core.model2;

/**
 * Callback for a telemetry data set whose samples changed.
 */
public interface TelemetryListener {

    void onTelemetryChanged(TelemetryEvent event);
}
