// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.model), written only with the members this project calls.
package com.jidesoft.chart.model;

/** A named series of chart points. */
public interface ChartModel extends Iterable<Chartable> {
    String getName();

    int getPointCount();

    Chartable getPoint(int index);
}
