/*
 * Gives each thread its own RequestState, created through newState on that thread's first get
 * call.
 */
package com.zendeno.agent.probe.hooks;

class ProbeStateThreadLocal extends ThreadLocal
{
    final ServletProbe probe;

    ProbeStateThreadLocal(ServletProbe probe)
    {
        this.probe = probe;
    }

    protected RequestState newState()
    {
        return new RequestState();
    }

    @Override
    protected Object initialValue()
    {
        return this.newState();
    }
}
