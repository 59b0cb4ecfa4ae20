/*
 * Duration event that can be linked into a doubly linked list and tied to a control object
 * structure; it is started from a descriptor or a name through a memento payload info that
 * AnnotationHandler fills in.
 */
package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.AnnotationHandler;
import com.zendeno.agent.probe.Descriptor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.MementoPayloadInfo;
import com.zendeno.agent.probe.structures.ControlObject;
import com.zendeno.api.agent.probe.ProbeEvent;

/**
 * An event with duration.
 */
public class DurationEvent extends CustomEvent {
    /**
     * Previous event in a double-linked list.
     */
    public DurationEvent previous;
    /**
     * Next event in a double-linked list.
     */
    public DurationEvent next;

    /**
     * Its id serves as the control object id; without a structure the id is 0.
     */
    private ControlObject structure;

    public DurationEvent() {
    }

    /**
     * Copies every field from the filled payload info, then sets duration back to 0, so a freshly
     * started event carries no elapsed time.
     */
    public ProbeEvent startWithDescriptor(Descriptor descriptor) {
        BasePayloadInfo payloadInfo = AnnotationHandler
                .fillAnnotationInfo(new MementoPayloadInfo(descriptor, null, 0), true);
        fromPayloadInfo(payloadInfo);
        duration = 0;
        return this;
    }

    public DurationEvent startWithName(String name) {
        BasePayloadInfo payloadInfo = AnnotationHandler
                .fillAnnotationInfo(new MementoPayloadInfo(name, null, 0), true);
        fromPayloadInfo(payloadInfo);
        duration = 0;
        return this;
    }

    public DurationEvent fromPayloadInfo(BasePayloadInfo payloadInfo) {
        descriptor = (Descriptor) payloadInfo.getDescriptor();
        // The long call tree id is narrowed to int by the cast.
        callTreeId = (int) payloadInfo.getCallTreeId();
        threadId = payloadInfo.getThreadId();
        startTime = payloadInfo.getTimeStampMicro();
        duration = payloadInfo.getTime(4);
        return this;
    }

    public DurationEvent(int type) {
        super(type);
    }

    public ControlObject getStructure() {
        return structure;
    }

    public void setStructure(ControlObject structure) {
        this.structure = structure;
    }

    public int getControlObjectId() {
        return structure == null ? 0 : structure.getId();
    }
}
