// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart), written only with the members this project calls.
package com.jidesoft.chart;

/** Direction: horizontal (along x) or vertical (along y). */
public enum Orientation {
    horizontal,
    vertical
}
