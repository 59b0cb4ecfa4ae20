package com.zendeno.core.comm.commands.heap.inspections;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.D.analysis.InspectionType;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * An inspection with a threshold: a minimum count, or a percentage of null entries or collisions.
 */
public class ThresholdRequest extends InspectionRequest {
    private int threshold;

    public ThresholdRequest() {
    }

    public ThresholdRequest(int snapshotId, InspectionType inspectionType, int threshold) {
        super(snapshotId, inspectionType);
        this.threshold = threshold;
    }

    public int getThreshold() {
        return threshold;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        threshold = reader.readInt();
    }

    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(threshold);
    }
}
