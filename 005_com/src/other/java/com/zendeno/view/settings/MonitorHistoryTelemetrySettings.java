/*
 * Timeline view settings that only supply the name monitorHistoryTelemetry; everything else is
 * inherited.
 */
package com.zendeno.view.settings;

public class MonitorHistoryTelemetrySettings extends TimelineViewSettings {
    private static final String KEY = "monitorHistoryTelemetry";

    @Override
    protected String getName() {
        return "monitorHistoryTelemetry";
    }
}
