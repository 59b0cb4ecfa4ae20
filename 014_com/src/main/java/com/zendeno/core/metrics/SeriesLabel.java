/*
 * Series descriptor for user-named lines whose name can change and also serves as the key.
 */
package com.zendeno.core.metrics;

import com.zendeno.core.telemetry.ColorPalette;

import java.awt.Color;

public class SeriesLabel implements Series {
    private static final Color DEFAULT_COLOR = new Color(255, 0, 0);

    private Color color;
    private int index;
    private String name;

    public SeriesLabel(int index, String name) {
        this.index = index;
        this.name = name;

        // A non-negative index takes a palette color; a negative index, such as the -1 used for a
        // total line, falls back to red.
        color = index >= 0? ColorPalette.getColor(index) : DEFAULT_COLOR;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Because getKey returns the name, renaming also changes the key.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public Integer getOrder() {
        return index;
    }

    @Override
    public String toString() {
        return name;
    }
}
