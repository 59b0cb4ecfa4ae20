/*
 * Describes one chart series: color, display name, lookup key and sort order.
 */
package com.zendeno.core.metrics;

import java.awt.Color;

public interface Series {
    public Color getColor();

    public String getName();

    public String getKey();

    public Integer getOrder();
}
