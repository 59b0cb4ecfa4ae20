/*
 * Probe payload whose type code can be flagged as deferred by shifting it below a fixed offset. It
 * reads itself from two snapshot layouts: a current one (short type, descriptor, int count, seven
 * longs) and a legacy packed one that adds a width-prefixed thread id. The create factory picks
 * the subclass from a class marker before readFields is called. accumulate and subtract fold
 * another payload's times and count into this one, and subclasses extend them.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.util.PackedDataInput;
import com.zendeno.agent.util.mapping.ThreadIdMapping;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;

public class DeferrablePayloadInfo extends BasePayloadInfo {
    /**
     * Raw stored code; while deferred it holds the real type minus 10000, so read it through
     * getType unless the raw value is wanted.
     */
    protected int type;

    private static final int DEFERRED_OFFSET = -10000;

    /**
     * Unknown markers, zero included, fall back to the plain class rather than failing.
     */
    public static DeferrablePayloadInfo create(int classMarker) {
        switch (classMarker) {
        case 2:
            return new NestedPayloadInfo();
        case 3:
            return new TwoSlotPayload();
        case 4:
            return new QuadSlotPayload();
        default:
            return new DeferrablePayloadInfo();
        }
    }

    public DeferrablePayloadInfo() {
    }

    /**
     * A new payload starts with count 1 and zero time.
     */
    public DeferrablePayloadInfo(int type, Object descriptor) {
        super(descriptor);
        this.type = type;
    }

    public DeferrablePayloadInfo(int type, Object d, long time, int timeType, int count) {
        super(d, time, timeType, count);
        this.type = type;
    }

    /**
     * Same layout as the pool-based overload below, but older names are interned before being
     * looked up by name.
     */
    public void readFields(DataInput dataInput, NamedDescriptorLookup descriptorLookup, int snapshotVersion) throws IOException {
        type = dataInput.readShort();
        if (snapshotVersion >= 30)
            descriptor = descriptorLookup.getDescriptor(dataInput.readInt());
        else
            descriptor = descriptorLookup.findDescriptorByName(dataInput.readUTF().intern());
        count = dataInput.readInt();

        readData(dataInput);
    }

    /**
     * The field order here is the wire format; write in subclasses appends its slots after these
     * fields. From version 30 on, descriptors are pool ids; older data names them by a UTF string.
     */
    public void readFields(DataInput payloadReader, NodeRegistry descriptionPool, int version, boolean compress) throws IOException {
        type = payloadReader.readShort();
        if (version >= 30)
            descriptor = descriptionPool.getNode(payloadReader.readInt());
        else
            descriptor = descriptionPool.getNodeByName(payloadReader.readUTF());
        count = payloadReader.readInt();

        readData(payloadReader);
    }

    /**
     * Reads seven longs in the order BasePayloadInfo.write emits its data slots; the first one is
     * narrowed to int.
     */
    private void readData(DataInput in) throws IOException {
        callTreeId = (int)in.readLong();
        threadId = in.readLong();
        runnableMicro = in.readLong();
        waitingMicro = in.readLong();
        blockedMicro = in.readLong();
        netioMicro = in.readLong();
        timeStampMicro = in.readLong();
    }

    public Collection<? extends SecondaryPayload> getSecondaryPayloads() {
        return null;
    }

    /**
     * Time is added with a scaling factor of 1, so the four time buckets are summed unchanged.
     */
    public void accumulate(DeferrablePayloadInfo probePayloadInfo) {
        addTime(probePayloadInfo, 1);
        addCount(probePayloadInfo);
    }

    public void subtract(DeferrablePayloadInfo probePayloadInfo) {
        subtractTime(probePayloadInfo);
        subtractCount(probePayloadInfo);
    }

    /**
     * Only the waiting bucket and the count change; the other time buckets are untouched.
     */
    public void addWaiting(long time, int count) {
        this.waitingMicro += time;
        this.count += count;
    }

    /**
     * Copies the raw type, so a deferred payload yields a deferred copy; times and ids start fresh
     * and the count is 1.
     */
    public DeferrablePayloadInfo copy() {
        return new DeferrablePayloadInfo(type, getDescriptor());
    }

    /**
     * Before version 13 the stored type sign is flipped. Before version 10 the id width is fixed
     * at 4; later it is read as a byte. Before version 19 one extra packed value precedes the
     * thread id and is discarded.
     */
    public void readLegacyFrom(PackedDataInput packeddatainput, ThreadIdMapping threadIdMapping, NamedDescriptorLookup descriptorLookup, int snapshotVersion) throws IOException {
        readFields(packeddatainput, descriptorLookup, snapshotVersion);
        if (snapshotVersion < 13)
            type = -type;

        byte dylen = 4;
        if (snapshotVersion >= 10)
            dylen = packeddatainput.readByte();

        if (snapshotVersion < 19)
            packeddatainput.readPackedLongWidth(dylen);                                  // Skip an unused value

        setThreadId(threadIdMapping.mapThreadId(packeddatainput.readPackedLongWidth(dylen)));
    }

    /**
     * Example: type -5 marked deferred is stored as -10005, and -10005 - (-10000) gives back -5.
     */
    public int getType() {
        if (isDeferred())
            return type - DEFERRED_OFFSET;
        else
            return type;
    }

    /**
     * Only negative types strictly above -10000 are shifted; zero, positive and already deferred
     * types stay as they are, so repeated calls change nothing.
     */
    public void setDeferred() {
        if (type < 0 && type > DEFERRED_OFFSET)
            type -= 10000;
    }

    public boolean isDeferred() {
        return type < DEFERRED_OFFSET;
    }

    /**
     * Besides the base fields, two payloads must also agree on being deferred.
     */
    public boolean equals(Object o) {
        return super.equals(o) && ((DeferrablePayloadInfo)o).isDeferred() == isDeferred();
    }
}
