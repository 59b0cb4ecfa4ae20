/*
 * Two series of the recorded-object statistic, objects freed and created per second, each with
 * label, key, colour and id. FREED has id 0 and is the default. CREATED has id 1, and
 * RecordedObjectStatistic attaches a RecordedObjectFilter to it.
 */
package com.zendeno.core.stats;

import java.awt.Color;

enum RecordedObjectSeries implements Series {

    FREED         ( "Recorded objects freed / second", "freed", new Color( 0, 255, 0), 0),
    CREATED      ( "Recorded objects created / second", "created", new Color( 0,  0, 255), 1);

    private String description;
    private String key;
    private Color color;
    private Integer id;

    RecordedObjectSeries(String description, String key, Color color, Integer id) {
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
