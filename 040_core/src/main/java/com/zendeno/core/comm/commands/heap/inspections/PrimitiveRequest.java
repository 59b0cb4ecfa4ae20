package com.zendeno.core.comm.commands.heap.inspections;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.D.analysis.InspectionType;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.PrimitiveType;

import java.io.IOException;

/**
 * An inspection of the wrapper objects of one primitive type.
 */
public class PrimitiveRequest extends InspectionRequest {
    private PrimitiveType primitiveType;

    public PrimitiveRequest() {
    }

    public PrimitiveRequest(int snapshotId, PrimitiveType primitiveType) {
        super(snapshotId, InspectionType.DUPLICATE_PRIMITIVE_WRAPPERS);
        this.primitiveType = primitiveType;
    }

    public PrimitiveType getPrimitiveType() {
        return primitiveType;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        primitiveType = PrimitiveType.valueOf(reader.readUTF());
    }

    public void write(CommandWriter writer) throws IOException {
        super.write(writer);
        writer.writeUTF(primitiveType.name());
    }
}
