/*
 * Fixed series of the class statistic: the total, non-CPU-profiled and CPU-profiled class counts,
 * each with a display label, lookup key, drawing colour and numeric id. toString returns the
 * label, so anything that prints a series shows its description.
 */
package com.zendeno.core.stats;

import java.awt.Color;

enum ClassSeries implements Series {

    /**
     * Ids start at 1 here, while CpuLoadSeries and GcSeries use 0.
     */
    TOTAL_CLASSES        ( "Total number of classes", "total", new Color( 255, 0, 0), 1),
    FILTERED_CLASSES            ( "Non-CPU-profiled classes", "filtered", new Color( 0, 255, 0), 2),
    UNFILTERED_CLASSES         ( "CPU-profiled classes", "unfiltered", new Color( 0, 0, 255), 3);

    private String description;
    private String key;
    private Color color;
    private Integer id;

    ClassSeries(String description, String key, Color color, Integer id) {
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
