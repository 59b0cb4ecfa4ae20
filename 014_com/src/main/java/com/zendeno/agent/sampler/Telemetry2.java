/*
 * Base class for custom telemetries. It holds the telemetry and line names that form its key, plus
 * a status with an optional message that is reported once per change. setStatus records a change
 * and clears reported; collect adds a report for an unreported change and marks it reported;
 * markChanged makes a non-NONE status reportable again. All three are synchronized, so sampling
 * and collecting threads can share one instance.
 */
package com.zendeno.agent.sampler;

import java.util.ArrayList;
import java.util.List;

public class Telemetry2 {
    protected static final boolean debugTelemetries = Boolean.getBoolean("zendeno.debugTelemetries");

    private final String telemetryName;
    private final String lineName;

    public static String joinNameAndLine(String telemetryName, String lineName) {
        // Tab-separated; for example "Memory" and "Heap" give "Memory\tHeap".
        return telemetryName + '\t' + lineName;
    }

    private TelemetryStatus status = TelemetryStatus.NONE;
    private String message;
    /**
     * Starts true so the initial NONE status is never reported.
     */
    private boolean reported = true;

    public Telemetry2(String telemetryName, String lineName) {
        this.telemetryName = telemetryName;
        this.lineName = lineName;
    }

    public String getKey() {
        return joinNameAndLine(telemetryName, lineName);
    }

    public synchronized void setStatus(TelemetryStatus status, Throwable throwable) {
        // Setting the same status again does nothing, so a telemetry that fails on every sample is
        // reported only once, and the message keeps the first throwable.
        if (status != this.status) {
            reported = false;
            this.status = status;
            if (throwable != null) {
                // The message is the throwable's toString followed by one stack frame per line.
                StringBuilder sb = new StringBuilder(throwable.toString());
                for (StackTraceElement ste : throwable.getStackTrace()) {
                    sb.append('\n').append(ste);
                }
                this.message = sb.toString();
            }
            else {
                this.message = null;
            }
        }
    }

    public synchronized void markChanged() {
        if (this.status != TelemetryStatus.NONE) {
            reported = false;
        }
    }

    public synchronized List<TelemetryStatusReport> collect(List<TelemetryStatusReport> statusList) {
        // When nothing is pending, the given list is returned unchanged, possibly null. The list
        // is created only when a report is added, so callers can pass null through many
        // telemetries.
        if (!reported && status != null) {
            reported = true;
            if (statusList == null) {
                statusList = new ArrayList<TelemetryStatusReport>();
            }
            statusList.add(new TelemetryStatusReport(getKey(), status, message));
        }
        return statusList;
    }

    @Override
    public String toString() {
        return "CustomTelemetry{" +
                "telemetryName='" + telemetryName + '\'' +
                ", lineName='" + lineName + '\'' +
                '}';
    }
}
