/*
 * Event whose control object id comes from an attached ControlObject, or is 0 when none is
 * attached. Its timing fields can be filled from a BasePayloadInfo, either passed in directly or
 * built through ProbeHandler from an object or a string tag.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.interceptor.ProbeInterceptorContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.PayloadBuilder;
import com.zendeno.agent.probe.structures.ControlObject;

public class PayloadProbeEvent extends BaseProbeEvent {

    private ControlObject controlObject;
    /**
     * Links to neighbouring events; no method of this class reads or sets them.
     */
    public PayloadProbeEvent next, previous;

    public PayloadProbeEvent() {
    }

    public void fillFromObject(ProbeInterceptorContext context, Object object) {
        fillFromPayloadInfo(ProbeHandler.fillTimingAndIdWithoutLink(context, new PayloadBuilder(object, null, 0)));
        // Zeroed after the copy, so an event filled from an object or a tag records no duration.
        duration = 0;
    }

    public PayloadProbeEvent fillFromString(ProbeInterceptorContext context, String tag) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(context, tag, null, 0);
        fillFromPayloadInfo(ProbeHandler.fillTimingAndIdWithoutLink(context, payloadBuilder));
        duration = 0;
        return this;
    }

    public PayloadProbeEvent fillFromPayloadInfo(BasePayloadInfo pi) {
        // Copies descriptor, call tree id, thread id, start and duration, but leaves type and
        // control object unchanged.
        descriptor = pi.getDescriptor();
        callTreeId = pi.getCallTreeId();
        threadId = pi.getThreadId();
        startTime = pi.getTimeStampMicro();
        duration = pi.getTime(4);
        return this;
    }

    public PayloadProbeEvent(int type) {
        super(type);
    }


    public ControlObject getControlObject() {
        return controlObject;
    }

    public void setControlObject(ControlObject controlObject) {
        this.controlObject = controlObject;
    }

    @Override
    public int getControlObjectId() {
        return controlObject == null ? 0 : controlObject.getId();
    }

}
