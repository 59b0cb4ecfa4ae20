/*
 * Thread-local that gives each thread its own ReferenceHolder, created by initialValue on that
 * thread's first get.
 */
package com.zendeno.agent.probe.hibernate;

class HandlerThreadLocal extends ThreadLocal
{
    protected ReferenceHolder createState()
    {
        return new ReferenceHolder();
    }

    @Override
    protected Object initialValue()
    {
        return createState();
    }

    HandlerThreadLocal(EclipseLinkQueryProbe probe)
    {
        owner = probe;
    }

    final EclipseLinkQueryProbe owner;
}
