/*
 * Thread-local giving each thread its own ThreadContext, created by initialValue on that thread's
 * first get.
 */
package com.zendeno.agent.probe.hibernate;

class StateThreadLocal extends ThreadLocal
{

    protected ThreadContext createState()
    {
        return new ThreadContext();
    }

    @Override
    protected Object initialValue()
    {
        return createState();
    }

    StateThreadLocal(JpaProbe probe)
    {
        owner = probe;
    }

    final JpaProbe owner;
}
