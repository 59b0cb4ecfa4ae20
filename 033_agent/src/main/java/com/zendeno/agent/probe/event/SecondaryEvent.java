package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.util.TimeAdjuster;

import java.io.DataInput;
import java.io.IOException;

/**
 * A Probe event for the structure of secondary data.
 */
public class SecondaryEvent extends CustomEvent {
    public SecondaryEvent(int payloadType, BasePayloadInfo payloadInfo) {
        super(payloadType);
        // The startTime field holds the payload type. Because write emits the field itself, the
        // type survives a write and read, and compareTo orders by payload type.
        startTime = payloadInfo.getType();
        callTreeId = (int) payloadInfo.getCallTreeId();
        threadId = payloadInfo.getThreadId();
        duration = payloadInfo.getTime(4);
        descriptor = (Descriptor) payloadInfo.getDescriptor();
    }

    public SecondaryEvent(DataInput in, TimeAdjuster readCollector, NamedDescriptorLookup namedLookup,
            MetaDataImpl protocolVersion, int probeApiVersion)
            throws IOException {
        // The type byte comes first, mirroring CustomEvent.write, which writes it before the
        // fields.
        type = in.readByte();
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

    public int getControlObjectId() {
        // The control id is always 0, so write emits 0 for secondary events.
        return 0;
    }

    public String toString() {
        return new StringBuffer().append("SecondaryEvent{").append("payloadType=").append(getPayloadType()).append(
                ", type=").append(type).append(", descriptor=").append(descriptor).append(", callTreeId=")
                .append(callTreeId).append(", threadId=").append(threadId).append(", duration=").append(duration).append('}').toString();
    }
}
