package com.zendeno.core.stats;

import java.awt.Color;

/**
 * A line that is known only by its label, such as a tracker column or the total of several
 * lines; the label is also its key.
 */
public class NamedLine implements Line {

    private final String label;
    private final Color color;
    private final int index;

    public NamedLine(String label, Color color, int index) {
        this.label = label;
        this.color = color;
        this.index = index;
    }

    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getKey() {
        return label;
    }

    @Override
    public Integer getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return label;
    }
}
