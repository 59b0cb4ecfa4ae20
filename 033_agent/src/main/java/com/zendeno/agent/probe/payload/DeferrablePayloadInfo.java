package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.util.PackedDataInput;
import com.zendeno.agent.util.mapping.ThreadIdMapping;

import java.io.DataInput;
import java.io.IOException;

public class DeferrablePayloadInfo extends BasePayloadInfo {
    private int type;

    private static final int DEFERRED_OFFSET = -10000;

    public DeferrablePayloadInfo() {
    }

    /**
     * Times go to the slot chosen by timeType; an unknown timeType throws.
     */
    protected DeferrablePayloadInfo(int type, Descriptor d, long time, int timeType, int count) {
        super(d, time, timeType, count);
        this.type = type;
    }

    /**
     * Snapshot version 30 and later store a descriptor id; older ones store the descriptor name.
     */
    public void readFields(DataInput dataInput, NamedDescriptorLookup descriptorLookup, int snapshotVersion) throws IOException {
        type = dataInput.readShort();
        if (snapshotVersion >= 30)
            descriptor = descriptorLookup.getDescriptor(dataInput.readInt());
        else
            descriptor = descriptorLookup.findDescriptorByName(dataInput.readUTF().intern());
        count = dataInput.readInt();

        long data[] = getData();
        for (int i = 0; i < data.length; i++) {
            data[i] = dataInput.readLong();
        }
    }

    /**
     * Versions below 13 store the type with the opposite sign; the thread id width is 4 before
     * version 10 and read from the stream after.
     */
    public void readLegacyFrom(PackedDataInput packeddatainput, ThreadIdMapping threadIdMapping, NamedDescriptorLookup descriptorLookup, int snapshotVersion) throws IOException {
        readFields(packeddatainput, descriptorLookup, snapshotVersion);
        if (snapshotVersion < 13)
            type = -type;

        byte dylen = 4;
        if (snapshotVersion >= 10)
            dylen = packeddatainput.readByte();

        // Versions before 19 hold an extra packed value ahead of the thread id.
        if (snapshotVersion < 19)
            packeddatainput.readPackedLongWidth(dylen);                                  // Skip an unused value

        setThreadManagerId(threadIdMapping.mapThreadId(packeddatainput.readPackedLongWidth(dylen)));
    }

    /**
     * Deferred types are stored shifted by -10000, so the offset is undone here.
     */
    public int getType() {
        if (isDeferred())
            return type - DEFERRED_OFFSET;
        else
            return type;
    }

    /**
     * Only negative types not yet shifted are moved down; calling it twice has no further effect.
     */
    public void setDeferred() {
        if (type < 0 && type > DEFERRED_OFFSET)
            type -= 10000;
    }

    public boolean isDeferred() {
        return type < DEFERRED_OFFSET;
    }

    /**
     * Casts o, so a non-deferrable argument that passes the base equality throws
     * ClassCastException.
     */
    public boolean equals(Object o) {
        return super.equals(o) && ((DeferrablePayloadInfo)o).isDeferred() == isDeferred();
    }
}
