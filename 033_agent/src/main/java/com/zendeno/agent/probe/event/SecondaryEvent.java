package com.zendeno.agent.probe.event;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventDescriptor;

import java.io.DataInput;
import java.io.IOException;

/**
 * A Probe event for the structure of secondary data.
 */
public class SecondaryEvent extends BaseProbeEvent {
    public SecondaryEvent(int payloadType, BasePayloadInfo payloadInfo) {
        super(payloadType);
        // The startTime field holds the payload type. Because write emits the field itself, the
        // type survives a write and read, and compareTo orders by payload type.
        startTime = payloadInfo.getType();
        callTreeId = (int) payloadInfo.getCallTreeId();
        threadId = payloadInfo.getThreadId();
        duration = payloadInfo.getTime(4);
        descriptor2 = payloadInfo.getDescriptor();
    }

    public SecondaryEvent(DataInput in, Long2LongMap readCollector, NodeRegistry namedLookup,
            EventDescriptor protocolVersion, int probeApiVersion)
            throws IOException {
        // The type byte comes first, mirroring writeEvent, which writes it before the fields.
        descriptor = in.readByte();
        readFields(in, readCollector, namedLookup, protocolVersion, probeApiVersion);
    }

    public int getPayloadType() {
        return (int) startTime;
    }

    public long getStartTime() {
        // Callers reading through the getter always see 0, because the field holds the payload
        // type.
        return 0;
    }

    public int getId() {
        // The control id is always 0, so write emits 0 for secondary events.
        return 0;
    }

    /**
     * A secondary event without a descriptor has nothing to show and is not kept.
     */
    public boolean isIgnored() {
        return descriptor2 == null;
    }

    public String toString() {
        return new StringBuffer().append("SecondaryEvent{").append("payloadType=").append(getPayloadType()).append(
                ", type=").append(descriptor).append(", descriptor=").append(descriptor2).append(", callTreeId=")
                .append(callTreeId).append(", threadId=").append(threadId).append(", duration=").append(duration).append('}').toString();
    }
}
