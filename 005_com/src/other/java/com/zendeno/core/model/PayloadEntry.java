/*
 * Adds combining, grouping and read behaviour to the payload info of a call tree node.
 * createPayload chooses between a plain entry and SecondaryPayloadEntry from the type byte read by
 * CallTreeNode. The secondary variant reads a list of secondary payloads after its own fields. It
 * keeps that list in step when entries are added or subtracted, using CallTreeNode's unionPayloads
 * and sumPayloads.
 */
package com.zendeno.core.model;

import com.zendeno.agent.probe.PayloadReadContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadInfo;
import com.zendeno.agent.probe.payload.SecondaryPayload;
import com.zendeno.agent.probe.payload.SecondaryPayloadReader;
import com.zendeno.api.platform.structures.Payload;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Payload entry of a call tree node.
 */
public class PayloadEntry extends PayloadInfo
    implements Payload
{

    /**
     * Payload entry that also holds secondary payloads.
     */
    public static class SecondaryPayloadEntry extends PayloadEntry
    {
        private List<SecondaryPayload> secondaryPayloads; // secondary payloads

        public SecondaryPayloadEntry() {}

        private SecondaryPayloadEntry(int pTypeId, Object csnId)
        {
            super(pTypeId, csnId);
        }

        @Override
        public void read(DataInput in, PayloadReadContext context, int maxDur)
            throws IOException
        {
            super.read(in, context, maxDur);

            // Secondary payloads follow the entry's own fields in the stream, so super.read must
            // come first.
            secondaryPayloads = SecondaryPayloadReader.read(secondaryPayloads, in, context, maxDur);
        }

        @Override
        public Collection<SecondaryPayload> getSecondaryPayloads()
        {
            return secondaryPayloads;
        }

        @Override
        public PayloadInfo createEmptyCopy()
        {
            // Keeps the subclass, so merged entries can still carry secondary payloads.
            return new SecondaryPayloadEntry(this.type, this.getDescriptor());
        }

        @Override
        public void add(PayloadInfo toAdd)
        {
            super.add(toAdd);

            // When this entry has no list yet, unionPayloads returns fresh copies, so the added
            // entry's secondary payloads are not shared.
            if (toAdd.getSecondaryPayloads() != null && !toAdd.getSecondaryPayloads().isEmpty())
                this.secondaryPayloads = CallTreeNode.unionPayloads(this.secondaryPayloads, toAdd.getSecondaryPayloads());
        }

        @Override
        public void subtract(PayloadInfo toSub)
        {
            super.subtract(toSub);

            // When this entry has no list, sumPayloads returns null and the list stays null.
            if (toSub.getSecondaryPayloads() != null && !toSub.getSecondaryPayloads().isEmpty())
                this.secondaryPayloads = CallTreeNode.sumPayloads(this.secondaryPayloads, toSub.getSecondaryPayloads());
        }
    }

    /**
     * Groups payloads by type.
     */
    public static Map<Integer, List<BasePayloadInfo>> groupByType(Collection<? extends BasePayloadInfo> payloads)
    {
        Map<Integer, List<BasePayloadInfo>> rcrdPayloads =
            new HashMap<Integer, List<BasePayloadInfo>>();

        // Each type gets its own list in input order, while the map itself has no defined key
        // order.
        for (BasePayloadInfo pinfo: payloads)
            rcrdPayloads.computeIfAbsent(pinfo.getType(), _integer -> new LinkedList<BasePayloadInfo>()).add(pinfo);

        return rcrdPayloads;
    }

    public PayloadEntry() {}

    public PayloadEntry(int pTypeId, Object csnId)
    {
        super(pTypeId, csnId);
    }

    public PayloadEntry(int pTypeId, Object csnId, long tsc, int queuedMicro, int waitingMicro)
    {
        super(pTypeId, csnId, tsc, queuedMicro, waitingMicro);
    }

    public static PayloadEntry createPayload(int typeID)
    {
        // Any type other than 2 gets a plain entry.
        if (typeID == 2)
            return new SecondaryPayloadEntry();
        else
            return new PayloadEntry();
    }

    @Override
    public PayloadInfo createEmptyCopy()
    {
        return new PayloadEntry(this.type, this.getDescriptor());
    }

    public void addTimes(long transferredMicro, int ioCallCount)
    {
        // Adds into waitingMicro and count inherited from the base class; no other time field
        // changes.
        waitingMicro += transferredMicro;
        count += ioCallCount;
    }

}
