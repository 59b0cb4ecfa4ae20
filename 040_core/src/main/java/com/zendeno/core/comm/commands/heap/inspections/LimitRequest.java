package com.zendeno.core.comm.commands.heap.inspections;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.D.analysis.InspectionType;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * An inspection whose result lists at most limit objects.
 */
public class LimitRequest extends InspectionRequest {
    private int limit;

    public LimitRequest() {
    }

    public LimitRequest(int snapshotId, InspectionType inspectionType, int limit) {
        super(snapshotId, inspectionType);
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        limit = reader.readInt();
    }

    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(limit);
    }
}
