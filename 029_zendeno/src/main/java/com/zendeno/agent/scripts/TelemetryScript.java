package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

/**
 * A user script that computes the value of a script telemetry each time the telemetry is sampled.
 */
public interface TelemetryScript {

    long getValue(ScriptContext context) throws Exception;
}
