/*
 * Receives notice that a telemetry line has changed.
 */
package com.zendeno.frontend.telemetry.view2;

import com.zendeno.telemetry.TelemetryLine;

public interface TelemetryListener {

    void onTelemetryChanged(TelemetryLine sourceTask);

}
