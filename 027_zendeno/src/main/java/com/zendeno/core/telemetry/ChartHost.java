package com.zendeno.core.telemetry;

/**
 * The session that owns telemetry charts; a chart is available only while its host is active.
 */
public interface ChartHost {
    boolean isActive();
}
