/*
 * Carries the call-tracker interception id for one incoming web service request.
 */
package com.zendeno.agent.probe.hooks;

class InterceptionContext {

    public long interceptionId;

}
