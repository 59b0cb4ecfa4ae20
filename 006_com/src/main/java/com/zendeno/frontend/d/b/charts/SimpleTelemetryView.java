/*
 * A bookmark menu for a graph view that calls initialize right after the superclass is
 * constructed.
 */
package com.zendeno.frontend.d.b.charts;

public class SimpleTelemetryView extends BookmarkMenu {

    public SimpleTelemetryView(AbstractGraphView intervalGraph) {
        super(intervalGraph);
        initialize();
    }
}
