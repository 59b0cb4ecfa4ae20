/*
 * Percent-valued metric with a single garbage collector activity series. Its applyData ignores
 * snapshots, so values reach the series from outside, as GcCollectorStatistics does for its
 * per-collector instances and for its own combined series.
 */
package com.zendeno.core.metrics;

import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.telemetry.ClassLoadObserver;
import com.zendeno.core.telemetry.MetricSeries;
import com.zendeno.core.snapshot.ProfilingData2;

import java.awt.Color;

public class GcStatistics extends MetricBase {

    /**
     * Protected so that the subclass can address the activity series through getSeries.
     */
    protected enum GcKind implements Series {
        ACTIVITY("Garbage collector activity", "activity", new Color(0, 255, 0), 0);

        private String label;
        private String key;
        private Color color;
        private Integer order;

        private GcKind(String label, String key, Color color, Integer order) {
            this.label = label;
            this.key = key;
            this.color = color;
            this.order = order;
        }

        @Override
        public String toString() {
            return label;
        }

        @Override
        public Color getColor() {
            return color;
        }

        @Override
        public String getName() {
            return label;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public Integer getOrder() {
            return order;
        }

    }

    /**
     * Public one-argument constructor, which MetricBase.readMap and copyMap need to create
     * collector entries by reflection.
     */
    public GcStatistics(ClassLoadObserver classLoadObserver) {
        super(classLoadObserver, ComparisonType.GC_STATISTICS);
    }

    @Override
    public Series getPrimarySeries() {
        return GcKind.ACTIVITY;
    }

    @Override
    protected void createSeries() {
        addSeries(new MetricSeries(this, GcKind.ACTIVITY));
    }

    @Override
    public Unit getUnit() {
        return Unit.PERCENT;
    }

    /**
     * No-op: a snapshot passed here changes nothing.
     */
    @Override
    protected void applyData(ProfilingData2 profilingData) {
    }
}
