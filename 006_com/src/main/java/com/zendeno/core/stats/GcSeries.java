/*
 * Single series for garbage collector activity, with label, key, green colour and id 0.
 * GcStatistic and GcCollectorStatistic both draw their values under it.
 */
package com.zendeno.core.stats;

import java.awt.Color;

public enum GcSeries implements Series {

    ACTIVITY   ( "Garbage collector activity", "activity", new Color( 0, 255, 0), 0);

    private String description;
    private String key;
    private Color color;
    private Integer id;

    GcSeries(String description, String key, Color color, Integer id) {
        this.description = description;
        this.key = key;
        this.color = color;
        this.id = id;
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Integer getId() {
        return id;
    }
}
