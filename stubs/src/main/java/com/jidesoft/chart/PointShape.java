// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart), written only with the members this project calls.
package com.jidesoft.chart;

/** Shape drawn for a chart point. */
public enum PointShape {
    DISC,
    SQUARE
}
