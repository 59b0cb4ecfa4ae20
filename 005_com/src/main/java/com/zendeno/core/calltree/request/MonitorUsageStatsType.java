/*
 * Lists three kinds of monitor usage statistics, each with a code from 1 to 3 and a localized
 * label that toString also returns. MonitorTypeWriter sends that code.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.core.CoreMessages;

/**
 * Kinds of monitor usage statistics.
 */
public enum MonitorUsageStatsType {
    MONITORS(1, CoreMessages.getString("monitor.usage.stats.type.monitors")),
    THREADS(2, CoreMessages.getString("monitor.usage.stats.type.threads")),
    MONITOR_CLASSES(3, CoreMessages.getString("monitor.usage.stats.type.monitors.classes"));

    private final int code;
    private final String label;

    private MonitorUsageStatsType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
