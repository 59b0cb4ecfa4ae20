/*
 * Produces a telemetry value by running a telemetry script against the shared global script
 * context. A successful run resets the status to NONE. Any throwable becomes SCRIPT_EXCEPTION with
 * its stack trace kept in the status message, and Long.MIN_VALUE is returned as the missing-value
 * marker.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.GlobalScriptContext;
import com.zendeno.agent.scripts.TelemetryScript;

public class ScriptTelemetry extends Telemetry2 {
    private final TelemetryScript script;

    public ScriptTelemetry(String telemetryName, String lineName, TelemetryScript script) {
        super(telemetryName, lineName);
        this.script = script;
    }

    public long sample() {
        try {
            long value = script.getValue(GlobalScriptContext.getInstance());
            setStatus(TelemetryStatus.NONE, null);
            return value;
        }
        catch (Throwable t) {
            setStatus(TelemetryStatus.SCRIPT_EXCEPTION, t);
            // The stack trace is printed only when the zendeno.debugTelemetries system property is
            // true.
            if (debugTelemetries) {
                t.printStackTrace();
            }
            return Long.MIN_VALUE;
        }
    }
}
