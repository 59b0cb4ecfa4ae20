/*
 * Gives each thread its own MethodKey, which TelemetryInterceptorProbe updates in place on each
 * interception instead of allocating a key per call.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.triggers.MethodKey;

class MethodKeyLocal extends ThreadLocal
{
    final private TelemetryInterceptorProbe owner;

    MethodKeyLocal(TelemetryInterceptorProbe owner)
    {
        this.owner = owner;
    }

    protected Object initialValue()
    {
        return new MethodKey();
    }

}
