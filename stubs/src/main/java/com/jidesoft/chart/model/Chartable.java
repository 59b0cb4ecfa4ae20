// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.model), written only with the members this project calls.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** A point that can be drawn in a chart: its x and y position. */
public interface Chartable {
    Positionable getX();

    Positionable getY();
}
