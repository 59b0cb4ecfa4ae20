/*
 * Deferrable payload whose secondary payloads travel with it. They are read in a legacy
 * flag-terminated form or a current form, written only when compression is requested, and combined
 * on accumulate and subtract through PayloadMerger. The static readSecondaries and
 * writeSecondaries helpers fix the list format used in both directions.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.util.PackedDataInput;
import com.zendeno.agent.util.mapping.ThreadIdMapping;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deferrable payload carrying a list of secondary payloads that is merged and written along with
 * it; from a legacy snapshot the secondaries are read as a flag-terminated list.
 */
public class NestedPayloadInfo extends DeferrablePayloadInfo {
    /**
     * Stays null until a secondary is read or merged in; callers of getSecondaryPayloads must
     * handle null.
     */
    private List<SecondaryPayload> secondaries;

    public NestedPayloadInfo() {
    }

    protected NestedPayloadInfo(int type, Object descriptor) {
        super(type, descriptor);
    }

    @Override
    public DeferrablePayloadInfo copy() {
        // Only type and descriptor are carried over; secondaries are not copied.
        return new NestedPayloadInfo(type, getDescriptor());
    }

    @Override
    public int getClassMarker() {
        return 2;
    }

    /**
     * The base legacy fields come first, then a flag is read before each secondary until a false
     * flag.
     */
    public void readLegacyFrom(PackedDataInput packeddatainput, ThreadIdMapping threadIdMapping, NamedDescriptorLookup descriptorLookup, int snapshotVersion) throws IOException {
        super.readLegacyFrom(packeddatainput, threadIdMapping, descriptorLookup, snapshotVersion);

        while (packeddatainput.readBoolean()) {
            if (secondaries == null)
                secondaries = new ArrayList<SecondaryPayload>();
            SecondaryPayload secondary = new SecondaryPayload();
            secondary.readFields(packeddatainput, descriptorLookup, snapshotVersion);
            secondaries.add(secondary);
        }
    }

    /**
     * Secondaries are read only when the flag is set, so writer and reader must agree on it;
     * existing entries are kept and new ones appended.
     */
    @Override
    public void readFields(DataInput payloadReader, NodeRegistry descriptionPool, int version, boolean includeSecondaries)
        throws IOException {
        super.readFields(payloadReader, descriptionPool, version, includeSecondaries);

        if (includeSecondaries) {
            secondaries = readSecondaries(secondaries, payloadReader, descriptionPool, version);
        }
    }

    @Override
    public void write(DataOutput outputStream, boolean compress) throws IOException {
        super.write(outputStream, compress);

        if (compress) {
            writeSecondaries(secondaries, outputStream);
        }
    }

    @Override
    public Collection<SecondaryPayload> getSecondaryPayloads() {
        return secondaries;
    }

    /**
     * An incoming null or empty list leaves this list untouched, even when it is null.
     */
    @Override
    public void accumulate(DeferrablePayloadInfo probePayloadInfo) {
        super.accumulate(probePayloadInfo);

        Collection<? extends SecondaryPayload> v = probePayloadInfo.getSecondaryPayloads();
        if (v != null && !v.isEmpty()) {
            secondaries = PayloadMerger.mergeAll(secondaries, v);
        }
    }

    /**
     * Uses mergeExisting instead of mergeAll.
     */
    @Override
    public void subtract(DeferrablePayloadInfo probePayloadInfo) {
        super.subtract(probePayloadInfo);

        Collection<? extends SecondaryPayload> v = probePayloadInfo.getSecondaryPayloads();
        if (v != null && !v.isEmpty()) {
            secondaries = PayloadMerger.mergeExisting(secondaries, v);
        }
    }

    /**
     * A true flag comes before each entry and a false flag ends the list. Secondaries are read
     * without nested lists. The list is created lazily, so an empty stream keeps the incoming
     * value, possibly null.
     */
    public static List<SecondaryPayload> readSecondaries(List<SecondaryPayload> collection, DataInput payloadReader, NodeRegistry descriptionPool, int version)
        throws IOException {
        while (payloadReader.readBoolean()) {
            if (collection == null) {
                collection = new ArrayList<SecondaryPayload>();
            }
            SecondaryPayload p = new SecondaryPayload();
            p.readFields(payloadReader, descriptionPool, version, true);
            collection.add(p);
        }

        return collection;
    }

    /**
     * Writes byte 1 before each payload, which readBoolean reads as true, and a final false even
     * for null input, so the reader always finds a terminator. Payloads are written with false, so
     * no nested lists are emitted.
     */
    public static void writeSecondaries(Collection<? extends BasePayloadInfo> payloads, DataOutput outputStream)
        throws IOException {
        if (payloads != null) {
            for (BasePayloadInfo payload : payloads) {
                outputStream.writeByte(1);
                payload.write(outputStream, false);
            }
        }

        outputStream.writeBoolean(false);
    }
}
