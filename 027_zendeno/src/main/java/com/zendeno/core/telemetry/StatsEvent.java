package com.zendeno.core.telemetry;

import java.util.EventObject;

/**
 * Sent to the listeners of a statistics container; its source is the container that changed.
 */
public class StatsEvent extends EventObject {
    public StatsEvent(Object source) {
        super(source);
    }
}
