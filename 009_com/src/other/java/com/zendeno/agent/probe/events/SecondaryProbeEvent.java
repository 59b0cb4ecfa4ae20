/*
 * Event nested inside another event's record; it carries a payload type in place of a start time
 * and has no control object.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.ProbeContext2;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.EventContext;
import com.zendeno.agent.util.misc.support.TimeConverter;

import java.io.DataInput;
import java.io.IOException;

public class SecondaryProbeEvent extends BaseProbeEvent {

    @Override
    public long getStartTime() {
        // Reports 0 although the field holds the payload type; writeEvent writes the field itself,
        // so the payload type travels in the start-time slot and readFields restores it there.
        return 0;
    }

    @Override
    public int getControlObjectId() {
        // Always 0, and the inherited setter ignores ids, so a control object id read for a
        // secondary event is discarded.
        return 0;
    }

    public SecondaryProbeEvent(int type, BasePayloadInfo payloadInfo) {
        super(type);
        this.startTime = payloadInfo.getType();
        this.callTreeId = payloadInfo.getCallTreeId();
        this.threadId = payloadInfo.getThreadId();
        this.duration = payloadInfo.getTime(4);
        this.descriptor = payloadInfo.getDescriptor();
    }

    public SecondaryProbeEvent(DataInput di, TimeConverter converter, ProbeContext2 aContext, EventContext anEventContext, int version) throws IOException {
        // The type byte comes before the shared fields, just as read expects for top-level events;
        // readFields then rejects any secondary events nested inside this one.
        this.type = di.readByte();
        readFields(di, converter, aContext, anEventContext, version);
    }

    public int getPayloadType() {
        return (int) startTime;
    }

    @Override
    public String toString() {
        return "SecondaryEvent{" +
                "payloadType=" + getPayloadType() +
                ", type=" + type +
                ", descriptor=" + descriptor +
                ", callTreeId=" + callTreeId +
                ", threadId=" + threadId +
                ", duration=" + duration +
                '}';
    }

}
