/*
 * Probe event filled at record time from payload info, with its id taken from an attached
 * ControlObjectInfo. recordValue and recordName wrap a value or a name in a MementoPayloadInfo,
 * let ProbeHandler fill timing and ids, copy the result into this event with fromPayloadInfo, then
 * zero the duration. create chooses the concrete payload subclass by event type and layout, as
 * DurationProbeEvent does for events read from a stream.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.StructureLayout;

public class PayloadProbeEvent extends BaseProbeEvent {

    private ControlObjectInfo structure;

    public static PayloadProbeEvent create(int type, boolean secondary, EventType eventMetric, StructureLayout layout, int nTypes) {
        if (eventMetric == EventType.DURATION_ONLY) {
            return secondary ? new PayloadDurationEventWithSecondary(type) : new PayloadProbeEvent(type);
        }
        if (eventMetric == EventType.THROUGHPUT) {
            return new PayloadThroughputEvent(type);
        }
        if (eventMetric == EventType.FLEXIBLE) {
            switch (layout) {
                case INT3:
                    return new PayloadInt3Event(type);
                case OBJECT1:
                    return new PayloadObject1Event(type);
                case INT1_OBJECT2:
                    return new PayloadInt1Object2Event(type);
                case INT2_OBJECT1:
                    return new PayloadInt2Object1Event(type);
                case OBJECT1_INT2:
                    return new PayloadObject1Int2Event(type);
                case FULL:
                    return new PayloadFullEvent(type, nTypes);
                // Layouts with no case fall out of the switch to the IllegalArgumentException
                // below.
                default:
            }

        }
        throw new IllegalArgumentException("unknown type " + eventMetric);
    }

    public PayloadProbeEvent() {
    }

    public void recordValue(ProbeContext probeContext, Object value) {
        MementoPayloadInfo info = new MementoPayloadInfo(value, null, 0);
        this.fromPayloadInfo(ProbeHandler.fillTimingAndIdWithoutLink(probeContext, info));
        // Must follow fromPayloadInfo, which sets duration from the payload info; resetting it
        // earlier would be overwritten, and the event would not be recorded with zero duration.
        this.duration = 0;
    }

    public PayloadProbeEvent recordName(ProbeContext probeContext, String sampleName) {
        MementoPayloadInfo info = new MementoPayloadInfo(probeContext, sampleName, null, 0);
        this.fromPayloadInfo(ProbeHandler.fillTimingAndIdWithoutLink(probeContext, info));
        this.duration = 0;
        return this;
    }

    public PayloadProbeEvent fromPayloadInfo(BasePayloadInfo payloadInfo) {
        // Copies descriptor, call tree id, thread id, the microsecond timestamp as start time and
        // the payload time as duration; the type code and structure are left unchanged.
        descriptor2 = payloadInfo.getDescriptor();
        callTreeId = payloadInfo.getCallTreeId();
        threadId = payloadInfo.getThreadId();
        startTime = payloadInfo.getTimeStampMicro();
        duration = payloadInfo.getTime(4);
        return this;
    }


    public PayloadProbeEvent(int descriptor) {
        super(descriptor);
    }

    public ControlObjectInfo getStructure() {
        return structure;
    }

    public void setStructure(ControlObjectInfo structure) {
        this.structure = structure;
    }

    /**
     * setId is not overridden, so an id read by readFields is dropped; the id comes from the
     * structure, or 0 without one.
     */
    public int getId() {
        return structure == null ? 0 : structure.getId();
    }
}
