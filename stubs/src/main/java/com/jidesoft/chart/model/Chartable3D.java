// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.model), written only with the members this project calls.
package com.jidesoft.chart.model;

import com.jidesoft.range.Positionable;

/** A chart point with a third value (z), e.g. a weight or a size. */
public interface Chartable3D extends Chartable {
    Positionable getZ();
}
