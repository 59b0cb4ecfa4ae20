package com.zendeno.core.comm.commands.heap.inspections;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.D.analysis.InspectionType;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;

/**
 * An inspection of the objects of one kind, such as the arrays of one element type.
 */
public class TypeRequest extends InspectionRequest {
    private HeapObjectType type;

    public TypeRequest() {
    }

    public TypeRequest(int snapshotId, InspectionType inspectionType, HeapObjectType type) {
        super(snapshotId, inspectionType);
        this.type = type;
    }

    public HeapObjectType getType() {
        return type;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        type = HeapObjectType.fromCode(reader.readInt());
    }

    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeInt(type.getCode());
    }
}
