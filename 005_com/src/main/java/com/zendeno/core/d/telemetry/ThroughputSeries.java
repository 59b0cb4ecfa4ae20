/*
 * Charts recorded throughput as two lines keyed by the nested enum. FREED gets the array from
 * getThroughputs and CREATED the one from getThroughputBase, both paired with the THROUGHPUT
 * sample array. FREED is the default key, and createSeries builds both lines.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.awt.Color;

public class ThroughputSeries extends MetricSeries {

    /**
     * Each constant carries a localized label, a key string, a fixed color and an order index for
     * the Line methods; toString returns the label.
     */
    private enum ThroughputKind implements Line {
        FREED(CoreMessages.getString("throughput.freed"), "freed", new java.awt.Color(0x00, 0xff, 0x00), 0),
        CREATED(CoreMessages.getString("throughput.created"), "created", new java.awt.Color(0x00, 0x00, 0xff), 1);

        private final String label;
        private final String name;
        private final java.awt.Color color;
        private final Integer order;

        private ThroughputKind(String labelName, String propName, java.awt.Color seriesColor, Integer orderIndex) {
            this.label = labelName;
            this.name = propName;
            this.color = seriesColor;
            this.order = orderIndex;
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
        public String getLabel() {
            return label;
        }

        @Override
        public String getKey() {
            return name;
        }

        @Override
        public Integer getIndex() {
            return order;
        }
    }

    public ThroughputSeries(ModelListener metaProvider) {
        super(metaProvider, TelemetryType.RECORDED_THROUGHPUT);
    }



    @Override
    public Line defaultKey() {
        return ThroughputKind.FREED;
    }


    @Override
    protected void createSeries() {
        putEntry(new SessionSeries(this, ThroughputKind.FREED));
        putEntry(new SessionSeries(this, ThroughputKind.CREATED));
    }

    @Override
    protected void update(TelemetryData telemetryData) {
        int[] samples = telemetryData.getSamples(TelemetryData.Category.THROUGHPUT);
        int[] freeds = telemetryData.getThroughputs();
        int[] creates = telemetryData.getThroughputBase();
        getEntry(ThroughputKind.FREED).add(freeds, samples);
        SessionSeries s = getEntry(ThroughputKind.CREATED);
        // The created values are added only when that line is found.
        if (s!=null)
            s.add(creates, samples);
    }

}
