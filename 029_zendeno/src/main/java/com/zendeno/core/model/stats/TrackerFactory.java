package com.zendeno.core.model.stats;

import com.zendeno.core.stats.ControlType;
import com.zendeno.core.stats.TrackerBase;
import com.zendeno.core.stats.TrackerStatistics;
import com.zendeno.core.telemetry.StatisticsContext;

import java.io.DataInput;
import java.io.IOException;

/**
 * Creates the tracker for the control type written before its data (ControlType.write); the
 * caller then reads the tracker's data.
 */
public class TrackerFactory {

    public static TrackerBase readTracker(DataInput in, StatisticsContext context) throws IOException {
        ControlType type = ControlType.values()[in.readInt()];
        return switch (type) {
            case CONTROL_OBJECTS -> new TrackerStatistics(context);
        };
    }
}
