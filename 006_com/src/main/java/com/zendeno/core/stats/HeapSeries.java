package com.zendeno.core.stats;

import java.awt.Color;

/**
 * Series of the heap graph: committed, free and used memory.
 */
public enum HeapSeries implements Series {

    TOTAL       ( "Committed memory", "total", new Color( 255, 0, 0), 1),
    FREE        ( "Free memory", "free", new Color( 0, 255, 0), 2),
    USED        ( "Used memory", "used", new Color( 0, 0, 255), 3);

    private String description;
    private String key;
    private Color color;
    private Integer id;

    HeapSeries(String description, String key, Color color, Integer id) {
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
