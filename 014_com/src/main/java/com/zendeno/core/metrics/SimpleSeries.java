/*
 * Immutable series descriptor built from a name, a color and an order; the name doubles as key and
 * string form.
 */
package com.zendeno.core.metrics;

import java.awt.Color;

public class SimpleSeries implements Series {

    private String name;
    private Color color;
    private Integer order;

    /**
     * order is a boxed Integer and may be null; getOrder returns it unchanged.
     */
    public SimpleSeries(String name, Color color, Integer order) {
        this.name = name;
        this.color = color;
        this.order = order;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getKey() {
        return name;
    }

    @Override
    public Integer getOrder() {
        return order;
    }

    @Override
    public String toString() {
        return name;
    }

}
