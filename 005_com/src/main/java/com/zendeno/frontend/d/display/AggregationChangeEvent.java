/*
 * Carries a TimelineMarker level from a Swing component, which stays the event source, to
 * listeners that read it through getLevel.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.core.model.TimelineMarker;

import java.util.EventObject;

import javax.swing.JComponent;

public class AggregationChangeEvent extends EventObject {
    private TimelineMarker level;

    public AggregationChangeEvent(JComponent source, TimelineMarker level) {
        super(source);
        this.level = level;
    }

    public TimelineMarker getLevel() {
        return level;
    }
}
