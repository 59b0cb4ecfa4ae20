/*
 * Base of the deferrable payloads. create builds an empty instance by class marker (2 gives
 * nested, 3 gives two-slot, 4 gives quad, anything else gives this class), and readFields then
 * fills it from a stream. The type field also marks the deferred state: setDeferred moves a type
 * in -9999..-1 down by 10000, isDeferred checks for values below -10000, and getType adds the
 * 10000 back. Example: type -5 becomes -10005, isDeferred is true, and getType returns -5.
 * accumulate and subtract combine time first and count second. equals adds the deferred flag to
 * the superclass check.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.data.mapping.IdRemapper;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.DataPool;

import java.io.DataInput;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DeferrablePayloadInfo extends BasePayloadInfo
{
    //~ Instance fields --------------------------------------------------------

    protected int type;

    //~ Static methods ---------------------------------------------------------

    public static DeferrablePayloadInfo create(int classMarker)
    {
        // Returns an empty instance whose fields are meant to be filled by readFields.
        switch (classMarker)
        {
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

    public static Map<Integer, List<BasePayloadInfo>> groupByType(Collection<? extends BasePayloadInfo> payloads)
    {
        Map<Integer, List<BasePayloadInfo>> payloadsByType = new HashMap<Integer, List<BasePayloadInfo>>();
        for (BasePayloadInfo payload : payloads)
        {
            // Groups by getType, so a deferred payload falls in the same group as its undeferred
            // type. Each list keeps input order, but the HashMap keeps no order of types.
            List<BasePayloadInfo> payloadList = payloadsByType.computeIfAbsent(payload.getType(), key -> new LinkedList<>());
            payloadList.add(payload);
        }
        return payloadsByType;
    }

    //~ Constructors -----------------------------------------------------------

    protected DeferrablePayloadInfo()
    {
    }

    public DeferrablePayloadInfo(int type, Object descriptor)
    {
        // Defaults are time 0, count 1 and raw byte size 0.
        this(type, descriptor, 0, 1, 0);
    }

    public DeferrablePayloadInfo(int type, Object descriptor, long time, int count, int rawByteSize)
    {
        super(descriptor, time, count, rawByteSize);
        this.type = type;
    }

    //~ Methods ----------------------------------------------------------------

    public void readFields(
            DataInput payloadReader, DataPool descriptionPool, int version,
            boolean compress)
        throws
        IOException
    {
        // Reads a short type, the descriptor, an int count, a long call tree id, the thread id,
        // four micro times and a timestamp, in that order. From version 30 on, the descriptor is
        // an int id; before that it is a UTF string.
        type = payloadReader.readShort();
        if (version >= 30)
        {
            descriptor = descriptionPool.lookupDescriptor(payloadReader.readInt());
        }
        else
        {
            descriptor = descriptionPool.lookupDescriptor(payloadReader.readUTF());
        }

        count = payloadReader.readInt();
        // The long is narrowed to int, which keeps only its low 32 bits.
        callTreeId = (int)payloadReader.readLong();
        threadId = payloadReader.readLong();
        runnableMicro = payloadReader.readLong();
        waitingMicro = payloadReader.readLong();
        blockedMicro = payloadReader.readLong();
        netioMicro = payloadReader.readLong();
        timeStampMicro = payloadReader.readLong();
    }

    public Collection<? extends SecondaryPayload> getSecondaryPayloads()
    {
        // Returns no secondaries here. NestedPayloadInfo overrides this.
        return null;
    }

    public void accumulate(DeferrablePayloadInfo probePayloadInfo)
    {
        // A factor of 1 adds the other payload's times unscaled.
        addTime(probePayloadInfo, 1);
        addCount(probePayloadInfo);
    }

    public void subtract(DeferrablePayloadInfo probePayloadInfo)
    {
        subtractTime(probePayloadInfo);
        subtractCount(probePayloadInfo);
    }

    public void addWaiting(long time, int count)
    {
        this.waitingMicro += time;
        this.count += count;
    }

    public void readFields(
            DataInput payloadReader, IdRemapper idRemapper, DataPool descriptionPool,
            int version)
        throws
        IOException
    {
        // Passes false for the flag, so a subclass override reading secondaries under that flag
        // skips them here.
        readFields(payloadReader, descriptionPool, version, false);

        // Streams below version 66 carry a thread pointer after the common fields. The pointer is
        // read from a leading byte and the reader, and is then remapped to a thread id.
        if (version < 66)
        {
            long rbi = DataReader.readPointer(payloadReader, payloadReader.readByte());
            setThreadId(idRemapper.get(rbi));
        }
    }

    public int getType()
    {
        return isDeferred() ? type + 10000 : type;
    }

    public void setDeferred()
    {
        // Only types in -9999..-1 are shifted, so 0, positive values and already deferred types
        // stay as they are, and repeated calls change nothing.
        if (this.type < 0 && this.type > -10000)
        {
            this.type -= 10000;
        }
    }

    public boolean isDeferred()
    {
        return type < -10000;
    }

    public boolean equals(Object obj)
    {
        // The cast runs only after the superclass equality holds. Two payloads that differ only in
        // deferred state are not equal.
        return super.equals(obj) && ((DeferrablePayloadInfo)obj).isDeferred() == isDeferred();
    }

    public DeferrablePayloadInfo copy()
    {
        // Copies the raw type field, so the deferred mark carries over to the copy.
        return new DeferrablePayloadInfo(type, getDescriptor());
    }
}
