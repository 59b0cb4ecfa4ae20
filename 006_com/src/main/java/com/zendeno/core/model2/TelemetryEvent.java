package com.zendeno.core.model2;

import java.util.EventObject;

/**
 * Change of a telemetry data set; the source is the data set.
 */
public class TelemetryEvent extends EventObject {

    public TelemetryEvent(Object source) {
        super(source);
    }
}
