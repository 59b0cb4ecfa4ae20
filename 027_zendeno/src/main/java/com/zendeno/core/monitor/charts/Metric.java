package com.zendeno.core.monitor.charts;

import java.awt.Color;

/**
 * One series of a telemetry chart: the code it is stored under in its container and the color it
 * is drawn in.
 */
public interface Metric {
    Integer getCode();

    Color getColor();
}
