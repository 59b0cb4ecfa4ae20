/*
 * Wraps the inherited time-based settings in a fixed monitorHistoryTelemetry element and adds no
 * values of its own; when that element is missing on read, the inherited values stay unchanged.
 */
package com.zendeno.view;

import org.jdom2.Element;

public class MonitorHistoryTelemetrySettings extends TimeBasedViewSettings {

    private static final String MONITOR_HISTORY_TELEMETRY_TAG = "monitorHistoryTelemetry";

    @Override
    public void writeSettings(Element settings) {
        Element child = new Element(MONITOR_HISTORY_TELEMETRY_TAG);

        super.writeSettings(child);

        settings.addContent(child);
    }

    @Override
    public void readSettings(Element settings) {
        Element child = settings.getChild(MONITOR_HISTORY_TELEMETRY_TAG);
        if (child == null) {
            return;
        }
        super.readSettings(child);
    }

}
