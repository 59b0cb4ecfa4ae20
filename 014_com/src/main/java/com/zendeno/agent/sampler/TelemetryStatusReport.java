package com.zendeno.agent.sampler;

/**
 * A telemetry's status change waiting to be sent: the telemetry key, the status and its message.
 */
public class TelemetryStatusReport {
    private final String key;
    private final TelemetryStatus status;
    private final String message;

    public TelemetryStatusReport(String key, TelemetryStatus status, String message) {
        this.key = key;
        this.status = status;
        this.message = message;
    }

    public String getKey() {
        return key;
    }

    public TelemetryStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
