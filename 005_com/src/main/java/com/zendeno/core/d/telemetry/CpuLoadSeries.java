/*
 * Charts CPU load in percent from the additional-info entries of each telemetry update, with a
 * process line and an optional system line. The system line is added only after a SYSTEM_LOAD
 * entry is first seen. That flag is part of the saved state, is copied by copyFrom and is cleared
 * by reset. Each CPU_USAGE or SYSTEM_LOAD entry takes its int array from the extra int series at
 * the same index.
 */
package com.zendeno.core.d.telemetry;

import com.zendeno.core.stats.Line;
import com.zendeno.api.agent.probe.Unit;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.model.MemoryMetric;
import com.zendeno.core.profile.AbstractDataSet;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.SessionSeries;

import java.awt.Color;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CpuLoadSeries extends MetricSeries {

    /**
     * createSeries reads this to decide whether the SYSTEM line exists, so it must be set before
     * any refresh that should include that line.
     */
    private boolean systemEnabled = false;

    private enum CpuLoadKind implements Line {
        PROCESS(CoreMessages.getString("cpu.load.process"), "process", new java.awt.Color(0x00, 0xff, 0x00), 0),
        SYSTEM(CoreMessages.getString("cpu.load.system"),  "system", new java.awt.Color(0x00, 0x00, 0xff), 1);

        private final String label;
        private final String name;
        private final java.awt.Color color;
        private final Integer order;

        private CpuLoadKind(String labelName, String propName, java.awt.Color seriesColor, Integer orderIndex) {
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

    public CpuLoadSeries(ModelListener metaProvider) {
        super(metaProvider, TelemetryType.CPU_LOAD);
    }

    @Override
    public Line defaultKey() {
        return CpuLoadKind.PROCESS;
    }

    @Override
    protected void createSeries() {
        putEntry(new SessionSeries(this, CpuLoadKind.PROCESS));
        if (systemEnabled)
            putEntry(new SessionSeries(this, CpuLoadKind.SYSTEM));
    }

    @Override
    protected void update(TelemetryData telemetryData) {
        int[] samples = telemetryData.getSamples(TelemetryData.Category.CPU);
        java.util.List<TelemetryData.AdditionalInfo> infos = telemetryData.getAdditionalInfo();
        // Without additional info nothing is added for this update.
        if (infos==null)
            return;
        for (int i = 0, n=infos.size();i<n;i++) {
            MemoryMetric metric = infos.get(i).getType();
            if (metric==MemoryMetric.CPU_USAGE || metric ==MemoryMetric.SYSTEM_LOAD) {
                int[] values = telemetryData.getExtraIntSeries().get(i);
                CpuLoadKind kind = metric == MemoryMetric.SYSTEM_LOAD ? CpuLoadKind.SYSTEM : CpuLoadKind.PROCESS;
                // the system line is created on first use, then the data is processed again
                if (kind == CpuLoadKind.SYSTEM && !systemEnabled) {
                    systemEnabled = true;
                    // markChanged rebuilds the lines through refresh, which drops anything added
                    // earlier in this pass. The recursive call then starts over with both lines
                    // present. break stops this pass from adding the same data a second time.
                    markChanged();
                    update(telemetryData);
                    break;
                }
                getEntry(kind).add(values, samples);
            }
        }
    }

    @Override
    public Unit getUnit() {
        return Unit.PERCENT;
    }

    @Override
    public void reset() {
        super.reset();
        this.systemEnabled = false;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeBoolean(systemEnabled);
        super.write(out);
    }

    @Override
    public boolean read(DataInput in, int version) throws IOException {
        // Streams older than version 61 hold no flag, so the field keeps its current value. The
        // flag is read before the inherited read, which rebuilds the lines from it.
        if (version >= 61)
            systemEnabled = in.readBoolean();
        return super.read(in, version);
    }

    @Override
    public void copyFrom(AbstractDataSet other) {
        // Set before the inherited copy, which refreshes the lines and so must already see the
        // flag.
        systemEnabled = ((CpuLoadSeries) other).systemEnabled;
        super.copyFrom(other);
    }
}
