package com.zendeno.core.comm.commands.heap.inspections;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.D.analysis.InspectionType;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * Asks for one inspection of an object set of a heap snapshot. Subclasses carry the inspection's
 * parameter and write it after these fields.
 */
public class InspectionRequest implements CommandArgs {
    private int snapshotId;
    private InspectionType inspectionType;

    public InspectionRequest() {
    }

    public InspectionRequest(int snapshotId, InspectionType inspectionType) {
        this.snapshotId = snapshotId;
        this.inspectionType = inspectionType;
    }

    /**
     * The object set to inspect.
     */
    public int getSnapshotId() {
        return snapshotId;
    }

    public InspectionType getInspectionType() {
        return inspectionType;
    }

    /**
     * The inspection goes by name, so the order of the constants does not matter.
     */
    public void read(CommandReader reader) throws IOException {
        snapshotId = reader.readInt();
        inspectionType = InspectionType.valueOf(reader.readUTF());
    }

    public void write(CommandWriter writer) throws IOException {
        writer.writeInt(snapshotId);
        writer.writeUTF(inspectionType.name());
    }
}
