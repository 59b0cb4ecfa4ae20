// Stand-in for the commercial JIDE class of this name (com.jidesoft.chart.event), written only with the members this project calls.
package com.jidesoft.chart.event;

import java.awt.Rectangle;
import java.util.EventObject;

/** A rectangle dragged out on a chart (in pixels of the chart component). */
public class RectangleSelectionEvent extends EventObject {
    private final Rectangle location;

    public RectangleSelectionEvent(Object source, Rectangle location) {
        super(source);
        this.location = location;
    }

    public Rectangle getLocation() {
        return new Rectangle(location);
    }
}
