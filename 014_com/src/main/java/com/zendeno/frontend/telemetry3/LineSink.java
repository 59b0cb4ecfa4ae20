/*
 * Callback that receives the telemetry definition of a selected line.
 */
package com.zendeno.frontend.telemetry3;

import com.zendeno.settings.telemetry.TelemetryDefinition;

public interface LineSink
{
    void onSelected(TelemetryDefinition line);
}
