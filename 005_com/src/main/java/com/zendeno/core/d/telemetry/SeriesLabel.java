/*
 * A Line key for a named line. The index is fixed at creation, the name can change later, and the
 * name serves as both label and key.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.profile.LineColors;

import java.awt.Color;

public class SeriesLabel implements Line {
    private static final java.awt.Color DEFAULT_COLOR = new java.awt.Color(255, 0, 0);

    private int index;
    private String name;
    private java.awt.Color color;

    public SeriesLabel(int index, String name) {
        this.index = index;
        this.name = name;
        // Negative indexes, such as the aggregate Total line's -1, get the fixed default color;
        // others get the palette color for their index.
        this.color = index < 0 ? DEFAULT_COLOR : LineColors.getPaletteColor(index);
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getLabel() {
        return name;
    }

    /**
     * Changing the name also changes what getKey returns.
     */
    public void setName(String name) {
        this.name = name;
    }


    @Override
    public String getKey() {
        return name;
    }

    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return name;
    }
}
