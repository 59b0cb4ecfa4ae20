/*
 * Contract for a graph series: its colour, label, lookup key and numeric id.
 */
package com.zendeno.core.stats;

import java.awt.Color;

public interface Series {

    public Color getColor();

    public String getDescription();

    public String getKey();

    public Integer getId();
}
