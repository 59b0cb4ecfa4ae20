/*
 * Series built from values given at run time rather than from an enum constant. The one name
 * serves as description, key and toString, so two series with the same name share a key.
 */
package com.zendeno.core.stats;

import java.awt.Color;

public class SimpleSeries implements Series {

    private String name;
    private Color color;
    private Integer id;

    public SimpleSeries(String name, Color color, Integer id) {
        this.name = name;
        this.color = color;
        this.id = id;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getDescription() {
        return name;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
