/*
 * Payload of type -2 that JmsProbe creates when it records a JMS call; its description may start
 * null for receives.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class MessagePayloadInfo extends BasePayloadInfo {
    public MessagePayloadInfo(InterceptorContextImpl context, String textMsg) {
        super(context, textMsg);
    }

    @Override
    public int getType() {
        return -2;
    }
}
