/*
 * Contract for a legend item exposing a name, priority and color.
 */
package com.zendeno.core.model;

import java.awt.Color;

public interface LegendEntry {

    String getName();

    int getPriority();

    Color getColor2();
}
