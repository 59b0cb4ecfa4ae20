package com.zendeno.core.comm.commands.heap.inspections;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.D.analysis.InspectionType;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

/**
 * An inspection of the arrays of one kind that have at least minSize elements.
 */
public class SizedTypeRequest extends TypeRequest {
    private int minSize;

    public SizedTypeRequest() {
    }

    public SizedTypeRequest(int snapshotId, InspectionType inspectionType, HeapObjectType type, int minSize) {
        super(snapshotId, inspectionType, type);
        this.minSize = minSize;
    }

    public int getMinSize() {
        return minSize;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        minSize = reader.readInt();
    }

    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(minSize);
    }
}
