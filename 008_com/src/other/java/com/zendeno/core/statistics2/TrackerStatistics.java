/*
 * Base for probe tracker metrics, all on the probe tracker session, carrying a name that write
 * puts and read takes ahead of the series data. isInitializedOnConstruct returns false, and the
 * subclass constructors shown call initialize after setting their own fields; applyResult is empty
 * here.
 */
package com.zendeno.core.statistics2;

import com.zendeno.core.comm.response.TelemetryResponse;
import com.zendeno.core.statistics.SnapshotSource;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class TrackerStatistics extends Metric {

    private String name;

    public TrackerStatistics(SnapshotSource host) {
        super(host, SnapshotSession.PROBE_TRACKER);
    }

    public TrackerStatistics(SnapshotSource host, String name) {
        super(host, SnapshotSession.PROBE_TRACKER);
        this.name = name;
    }

    public abstract MetricKind getKind();

    @Override
    protected void applyResult(TelemetryResponse telemetryResponse) {
    }

    protected String getName() {
        return name;
    }

    /**
     * Null when built without a name, until read sets one.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    protected boolean isInitializedOnConstruct() {
        return false;
    }

    @Override
    public boolean read(DataInput in, int jvmtiVersion) throws IOException {
        if (in == null) {
            return false;
        }
        name = in.readUTF();
        return super.read(in, jvmtiVersion);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        super.write(out);
    }
}
