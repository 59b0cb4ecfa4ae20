/*
 * Charts GC load in percent as a single line. Its key depends on whether the owner is accessible:
 * the pause label when it is, the activity label otherwise. This class adds no data in update;
 * GcPoolSeries fills the per-name instances and its own line.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.awt.Color;

public class GcStatisticsSeries extends MetricSeries {

    /**
     * Both keys report the same key string, index and color, so only their labels tell them apart.
     */
    private static final GcKey activityKey = new GcKey(CoreMessages.getString("gc.activity.line.label"));
    private static final GcKey pauseKey = new GcKey(CoreMessages.getString("gc.pauses.line.label"));


    public GcStatisticsSeries(ModelListener metaProvider) {
        super(metaProvider, TelemetryType.GC_STATISTICS);

    }

    @Override
    public Line defaultKey() {
        return currentKey();
    }

    @Override
    protected void createSeries() {
        putEntry(new SessionSeries(this, currentKey()));
    }

    @Override
    public Unit getUnit() {
        return Unit.PERCENT;
    }

    @Override
    protected void update(TelemetryData telemetryData) {
    }

    protected GcKey currentKey() {
        // createSeries and defaultKey both call this, so they pick the same key as long as the
        // owner's accessibility is unchanged.
        return isOwnerAccessible() ? pauseKey : activityKey;
    }

    protected static class GcKey implements Line {
        private String label;
        private static final java.awt.Color COLOR = new java.awt.Color(0x00, 0xff, 0x00);

        protected GcKey(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public Color getColor() {
            return COLOR;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public String getKey() {
            return "activity";
        }

        @Override
        public Integer getIndex() {
            return 0;
        }
    }

}
