package com.zendeno.core.stats;

import java.awt.Color;

/**
 * One line of a statistics diagram: its label, the key it is stored under, its color and its
 * position among the lines of the diagram.
 */
public interface Line {

    Color getColor();

    String getLabel();

    String getKey();

    Integer getIndex();
}
