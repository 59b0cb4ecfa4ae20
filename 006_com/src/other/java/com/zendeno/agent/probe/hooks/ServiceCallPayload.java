/*
 * Payload for one web service call, named by the interface or operation string it receives, and
 * stamped with timing and id as it is built.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class ServiceCallPayload extends BasePayloadInfo {

    public ServiceCallPayload(InterceptorContextImpl context, String interfaceName) {
        super(context, interfaceName);
        // Stamping happens in the constructor, so each instance takes its timing from the moment
        // it is created, which in WebServiceProbe is at invoke entry.
        ProbeHandler.fillTimingAndId(context, this);
    }

    @Override
    public int getType() {
        return -33;
    }
}
