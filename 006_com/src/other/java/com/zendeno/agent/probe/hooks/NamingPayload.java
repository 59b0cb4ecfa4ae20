/*
 * Payload carrying the text NamingProbe builds for one naming operation, reporting a fixed type of
 * -3.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class NamingPayload extends BasePayloadInfo {

    public NamingPayload(InterceptorContextImpl ctx, String querySql) {
        super(ctx, querySql);
    }

    @Override
    public int getType() {
        return -3;
    }
}
