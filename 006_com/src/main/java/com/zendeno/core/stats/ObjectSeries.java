package com.zendeno.core.stats;

import java.awt.Color;

/**
 * Series of the object counts: the total, objects that are not arrays, and arrays.
 */
enum ObjectSeries implements Series {

    TOTAL_OBJECTS        ( "Total number of objects", "total", new Color( 255, 0, 0), 1),
    NON_ARRAYS           ( "Non-array objects", "nonarrays", new Color( 0, 255, 0), 2),
    ARRAYS               ( "Arrays", "arrays", new Color( 0, 0, 255), 3);

    private String description;
    private String key;
    private Color color;
    private Integer id;

    ObjectSeries(String description, String key, Color color, Integer id) {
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
