/*
 * Pairs the payload and call site of one web service invocation; either may stay null.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.CallSite;

class CallContext {

    ServiceCallPayload payload;
    CallSite callSite;

}
