package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.ProbeHandler$CallSite;

/**
 * Per-call state; both fields stay null when neither recording nor tracking applied.
 */
class CallContext {

    ServiceCallPayload payload;
    ProbeHandler$CallSite callSite;

}
